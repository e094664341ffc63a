/*
 * Reordering these constants changes their ordinals, which the comments mark.
 */
package com.ralletia.jawpressureble.data.model

enum class Gender {
    Male,       // 0
    Female,     // 1
    Other       // 2
}
