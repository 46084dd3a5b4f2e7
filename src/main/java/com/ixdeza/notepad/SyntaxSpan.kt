package com.ixdeza.notepad

/**
 * Marker interface for all syntax-highlighting spans.
 */
interface SyntaxSpan
