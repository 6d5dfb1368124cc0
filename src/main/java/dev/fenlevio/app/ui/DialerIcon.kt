/*
 * Lists seven icon choices as plain constants that carry no data of their own.
 */
package dev.fenlevio.app.ui

enum class DialerIcon { Mic, MicOff, Volume, Users, PhoneDown, Share, Keypad }
