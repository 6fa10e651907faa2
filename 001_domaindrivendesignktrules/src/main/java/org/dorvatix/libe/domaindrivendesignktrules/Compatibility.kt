package org.dorvatix.libe.domaindrivendesignktrules

import com.pinterest.ktlint.core.KtLint
import com.pinterest.ktlint.core.LintError
import com.pinterest.ktlint.core.RuleSet

fun LintError(line: Int, col: Int, ruleId: String, detail: String): LintError {
    // The "test:" prefix matches the rule-set id ExperimentalParams gives each provider.
    return LintError(line, col, "test:$ruleId", detail, false)
}

fun KtLint.ExperimentalParams(
    text: String, ruleProviders: Set<out RuleProvider>,
    cb: (LintError, Boolean) -> Unit
): KtLint.Params {
    return KtLint.Params(
        text = text,
        ruleSets = ruleProviders.map { RuleSet("test", it.provide()) },
        cb = cb
    )
}
