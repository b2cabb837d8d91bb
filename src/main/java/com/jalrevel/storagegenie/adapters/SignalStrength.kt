/*
 * Three signal levels, declared in order from LOW to HIGH.
 */
package com.jalrevel.storagegenie.adapters

enum class SignalStrength{
    LOW,
    MEDIUM,
    HIGH
}
