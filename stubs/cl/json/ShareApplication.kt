/* Stand-in for react-native-share's ShareApplication (its Android library needs React Native's runtime). */
package cl.json

interface ShareApplication {
    fun getFileProviderAuthority(): String
}
