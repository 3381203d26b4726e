/*
 * Lists the consent types and the sources that can set them, and gives each source a one-digit
 * code.
 */
package measurement

enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

enum class ConsentSource(@JvmField val code: Char) {
    UNSET('0'),
    MANIFEST('1'),
    INITIALIZATION('2'),
    API('3'),
    TCF('4'),
}
