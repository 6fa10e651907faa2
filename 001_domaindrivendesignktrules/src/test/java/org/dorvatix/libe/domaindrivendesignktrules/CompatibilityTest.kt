/*
 * Defines a rule that reports each var keyword as not autocorrectable, then lints a two-line
 * snippet through a provider wrapping that rule and collects every reported error.
 */
package org.dorvatix.libe.domaindrivendesignktrules

import com.pinterest.ktlint.core.KtLint
import com.pinterest.ktlint.core.Rule
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.lexer.KtTokens
import org.junit.Assert.assertEquals
import org.junit.Test

class NoVarRule : Rule("no-var") {
    override fun visit(
        node: ASTNode,
        autoCorrect: Boolean,
        emit: (offset: Int, errorMessage: String, canBeAutoCorrected: Boolean) -> Unit
    ) {
        if (node.elementType == KtTokens.VAR_KEYWORD) emit(node.startOffset, "Unexpected var", false)
    }
}

class CompatibilityTest {
    @Test
    fun lintsThroughTheProvidedRule() {
        val provider = object : RuleProvider {
            override fun provide(): Rule = NoVarRule()
        }
        val errors = buildList {
            KtLint.lint(KtLint.ExperimentalParams("val a = 1\nvar b = 2\n", setOf(provider)) { e, _ -> add(e) })
        }
        assertEquals(listOf(LintError(2, 1, "no-var", "Unexpected var")), errors)
    }
}
