/*
 * Keeps an AlertDialog together with its title, message, progress bar, status and button views, so
 * each can be updated later.
 */
package com.example.contafacil

import android.app.AlertDialog
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

private class UpdateDialogViews(
    val dialog: AlertDialog,
    val titulo: TextView,
    val mensagem: TextView,
    val barra: ProgressBar,
    val status: TextView,
    val botao: Button
)
