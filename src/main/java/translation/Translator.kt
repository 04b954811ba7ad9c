package translation

/**
 * One translator held by TranslatorList.
 */
interface Translator
