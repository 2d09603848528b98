// Stand-in for IntelliJ Platform's borders and divider colors.
package com.intellij.ui.border

import java.awt.Color
import javax.swing.border.MatteBorder

class CustomLineBorder(color: Color, top: Int, left: Int, bottom: Int, right: Int) : MatteBorder(top, left, bottom, right, color)
