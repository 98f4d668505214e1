/*
 * Declares an empty singleton object, Theme, which holds no members or state.
 */
package com.alnofen.app.ui.theme

object Theme
