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
    internal val scaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding: PaddingValues ->
        WebViewScreen(
            url = "https://app.example",
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
        )
    }
    /**
     * Passing scaffoldContent as content hands it the Scaffold's inner padding.
     */
    internal val themeContent: @Composable () -> Unit = {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = Color.White,
            content = scaffoldContent
        )
    }
    /**
     * Outermost layer: wraps themeContent, which wraps scaffoldContent. Forces light colors with
     * dynamic color off, whatever the system setting.
     */
    internal val activityContent: @Composable () -> Unit = {
        ContaFacilTheme(
            darkTheme = false,
            dynamicColor = false,
            content = themeContent
        )
    }
}
