package com.ixdeza.notepad

/**
 * Built-in snippets, listed before the custom ones. Each name is one that snippetExt maps to its
 * badge: "HTML5 page" gives "html", then "css", "json" and "php".
 */
class SnippetsProvider {

    data class Snippet(val name: String, val content: String)

    val snippets: List<Snippet> = listOf(
        Snippet(
            "HTML5 page",
            "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>Title</title>\n</head>\n<body>\n\n</body>\n</html>\n"
        ),
        Snippet(
            "CSS",
            "* {\n    box-sizing: border-box;\n}\n\nbody {\n    margin: 0;\n    font-family: sans-serif;\n}\n"
        ),
        Snippet(
            "JSON",
            "{\n    \"name\": \"\",\n    \"items\": []\n}\n"
        ),
        Snippet(
            "PHP",
            "<?php\n\n?>\n"
        )
    )
}
