package com.belratro.splash

/**
 * One card of a button grid: the launcher's companion apps and the sign-in's servers.
 * image is a drawable resource.
 */
class AppButton(val text: String, val image: Int, val onClick: () -> Unit)
