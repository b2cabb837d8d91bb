/*
 * Reverses natural string order by swapping compareValues arguments, so "b" precedes "a".
 */
package com.jalrevel.storagegenie

class KeypadFragmentSendEmailComparator : Comparator<String> {
    override fun compare(o1: String, o2: String) = compareValues(o2, o1)
}
