package ru.ralvevex.pos

// Thrown when the login is no longer valid.
class LoginExpired : Exception()
