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
    var switchService by booleanPrefVar(key = "switchService")
    //переключатель черного ящика
    var switchBlackBox by booleanPrefVar(key = "switchBlackBox")
    //уникальный идентификатор
    var uniqueId by stringPrefVar(key = "uniqueId")
    //адрес сервера
    var host by stringPrefVar(default = DefaultHost, key = "host")
    //порт
    var port by intPrefVar(default = 20209, key = "port")
    //интервал
    var interval by intPrefVar(default = 10, key = "interval")
    //источник данных
    var provider by stringPrefVar("gps", key = "provider")
    //сетевой статус
    var networkStatus by booleanPrefVar(key = "networkStatus")
    //тип предопределенного хостинга
    var hostingSelected by stringPrefVar("gelios_hosting",key = "hosting")
}
