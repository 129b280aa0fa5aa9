/*
 * Gathers resource ids into three objects by resource type, so other code refers to them through
 * these names instead of R directly. Each value is only an integer id, not the resource's content,
 * which still has to be resolved through a Context at runtime.
 */
package app.iap

import com.cydaren.scrabbleexpert.dutch.R

/** The resource ids that AppInfo reads */
object StringRes {
    val secret_1 = R.string.secret_1
    val secret_2 = R.string.secret_2
    val secret_3 = R.string.secret_3
    val secret_4 = R.string.secret_4
    val app_store = R.string.app_store
    val signing_key_1 = R.string.signing_key_1
    val signing_key_2 = R.string.signing_key_2
    val signing_key_3 = R.string.signing_key_3
    val signing_key_4 = R.string.signing_key_4
    val signing_key_5 = R.string.signing_key_5
    val installed_store = R.string.installed_store
    val paid_version_package = R.string.paid_version_package
    val paid_version_package2 = R.string.paid_version_package2
    val upgrade_sku = R.string.upgrade_sku
    val fallback_store = R.string.fallback_store
    val feedback_for = R.string.feedback_for
    val feedback_mail = R.string.feedback_mail
}

object ArrayRes {
    val app_store_prefixes = R.array.app_store_prefixes
    val web_store_prefixes = R.array.web_store_prefixes
}

object IntegerRes {
    val default_integer = R.integer.default_integer
}
