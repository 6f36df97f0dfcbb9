/*
 * Supplies Prism4j with a single grammar, whatever language a code block names. Every block is
 * therefore highlighted with the same comment, string, keyword and number tokens.
 */
package app.chat.common;

import static io.noties.prism4j.Prism4j.pattern;
import static io.noties.prism4j.Prism4j.token;
import static java.util.regex.Pattern.compile;

import java.util.Collections;
import java.util.Set;

import io.noties.prism4j.GrammarLocator;
import io.noties.prism4j.Prism4j;

/** Prism4j's grammars, written here in place of the class its bundler generates: one C-like grammar for every code block. */
public class CodeGrammarLocator implements GrammarLocator {
    /**
     * The language argument is ignored, so unknown or null names still get the C-like grammar
     * rather than no highlighting.
     */
    @Override
    public Prism4j.Grammar grammar(Prism4j prism4j, String language) {
        // Tokens are tried in this order, so a keyword or number inside a comment or string is
        // already taken and stays uncoloured. The string pattern's third argument makes it greedy,
        // which keeps a // or # inside quotes from being read as a comment.
        return Prism4j.grammar("clike",
                token("comment", pattern(compile("//.*|#.*|/\\*[\\s\\S]*?\\*/"))),
                token("string", pattern(compile("\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'"), false, true)),
                token("keyword", pattern(compile("\\b(?:if|else|for|while|do|return|class|def|function|import|from|public|private|static|new|var|let|const|val|fun|true|false|null|None)\\b"))),
                token("number", pattern(compile("\\b\\d+(?:\\.\\d+)?\\b"))));
    }

    @Override
    public Set<String> languages() {
        // This must name the same "clike" key that the grammar is built under.
        return Collections.singleton("clike");
    }
}
