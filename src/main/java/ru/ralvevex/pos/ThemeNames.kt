package ru.ralvevex.pos

/**
 * The screens read the palette under these lowercase names.
 */
internal val ink = Ink
internal val orange = Orange
internal val paper = Paper
internal val panel = Panel
internal val raised = Raised
internal val divider = Divider
internal val muted = Muted
internal val selected = Selected
internal val stop = Stop
internal val stopBackground = StopBackground
internal val success = Success
internal val successBackground = SuccessBackground
internal val ralvevexColors = RalvevexColors
internal val boardInProgress = BoardInProgress
internal val boardInProgressBackground = BoardInProgressBackground
internal val display = Display
internal val body = Body

/**
 * Names some screens use that the palette has no colour for; each is the nearest palette colour.
 */
internal val accent = Orange // the primary accent
internal val accentWash = Selected // the orange-tinted container
internal val stone = Divider // neutral border
internal val textHigh = Paper // main text on dark surfaces
internal val textMuted = Muted // secondary text
internal val successLine = Success // success text/line colour
