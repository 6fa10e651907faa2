package org.dorvatix.libe.domaindrivendesignktrules

import com.pinterest.ktlint.core.Rule

/**
 * ExperimentalParams calls provide() once per Params, wrapping each rule in a "test" set.
 */
interface RuleProvider {
    fun provide(): Rule
}
