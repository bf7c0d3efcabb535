package ru.rallerel.gelios.tracker

import com.chibatching.kotpref.KotprefModel

//класс с настройками
object MainPref : KotprefModel()
{
    /**
     * Used for host until a value is saved; hostingSelected is stored under the key "hosting".
     */
    val DefaultHost = "hw.tracker-host.example"

    //переключатель сервиса
    var switchService by booleanPref(key = "switchService")
    //переключатель черного ящика
    var switchBlackBox by booleanPref(key = "switchBlackBox")
    //уникальный идентификатор
    var uniqueId by stringPref(key = "uniqueId")
    //адрес сервера
    var host by stringPref(default = DefaultHost, key = "host")
    //порт
    var port by intPref(default = 20209, key = "port")
    //интервал
    var interval by intPref(default = 10, key = "interval")
    //источник данных
    var provider by stringPref("gps", key = "provider")
    //сетевой статус
    var networkStatus by booleanPref(key = "networkStatus")
    //тип предопределенного хостинга
    var hostingSelected by stringPref("gelios_hosting",key = "hosting")
}
