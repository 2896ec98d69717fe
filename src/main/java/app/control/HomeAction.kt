package app.control

/** Home button and callback actions; the same modes as MainActivityAction. */
typealias HomeAction = MainActivityAction
