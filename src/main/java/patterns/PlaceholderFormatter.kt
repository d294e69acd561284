package patterns

/**
 * A compiled pattern: built from its pattern string, matched and replaced as a Regex.
 */
typealias PlaceholderFormatter = Regex
