/*
 * Holds a fixed list of Translator objects and exposes it through list.
 */
package translators

import translation.Translator

class TranslatorList(
    private val translators: List<Translator>
) {
    val list get() = translators
}
