/*
 * Renders HTML unordered lists as plain text: each opening li starts a new line with a tab and a
 * bullet, and a closing ul adds a newline.
 */
package com.jalrevel.storagegenie

import android.content.Context
import android.text.Editable
import android.text.Html

import org.xml.sax.XMLReader

class UlTagHandler(val context: Context) : Html.TagHandler {

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (tag == "ul" && !opening) {
            output.append(context.getString(R.string.newLine))
        }

        if (tag == "li" && opening) {
            output.append(context.getString(R.string.newLine))
            output.append(context.getString(R.string.tab))
            output.append("\u2022")
        }
    }
}
