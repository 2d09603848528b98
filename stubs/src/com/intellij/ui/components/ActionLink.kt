// Stand-in for IntelliJ Platform's link: a button that looks like a link.
package com.intellij.ui.components

import javax.swing.JButton

class ActionLink(text: String) : JButton(text)
