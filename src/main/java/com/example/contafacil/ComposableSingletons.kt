@file:Suppress("TestFunctionName")

package com.example.contafacil

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.contafacil.ui.theme.ContaFacilTheme

object ComposableSingletons {
    /**
     * Applies innerPadding before imePadding, so the page stays inside the scaffold and also
     * clears the on-screen keyboard.
     */
    internal val lambda1: @Composable (PaddingValues) -> Unit = { innerPadding: PaddingValues ->
        WebViewScreen(
            url = "https://app.example",
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
        )
    }
    /**
     * Passing lambda1 as content hands it the Scaffold's inner padding.
     */
    internal val lambda2: @Composable () -> Unit = {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = Color.White,
            content = lambda1
        )
    }
    /**
     * Outermost layer: wraps lambda2, which wraps lambda1. Forces light colors with dynamic color
     * off, whatever the system setting.
     */
    internal val lambda3: @Composable () -> Unit = {
        ContaFacilTheme(
            darkTheme = false,
            dynamicColor = false,
            content = lambda2
        )
    }
}
