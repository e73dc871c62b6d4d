// Stand-in for the maker's notification library: the account the notification calls are made for.
package nl.daldevio.android.notification.library.main

/** The account e-mail and the hashed password the app stores. */
class NotificationConnection(val username: String?, val hashedPassword: String?)
