/*
 * Identity mapping that returns the email body text unchanged.
 */
package com.jalrevel.storagegenie

object KeypadFragmentSendEmailBody : Function1<String, String> {
    override fun invoke(text: String) = text
}
