/*
 * Defines the fixed set of scene kinds, each carrying a stable string id, a two-digit display
 * number, a title, a hint and two flags; only DISPUTE sets forLawyers and only AUTHORSHIP sets
 * lockedByDefault, and fromId maps a stored id back to its constant.
 */
package ru.gartania.app.data

enum class SceneType(
    val id: String,
    val number: String,
    val title: String,
    val hint: String,
    val forLawyers: Boolean = false,
    val lockedByDefault: Boolean = false,
) {
    RENT("rent", "01", "Сдаю или снимаю", "Квартира, авто, техника — состояние на дату", false, false),
    AUTHORSHIP("authorship", "02", "Моя идея или черновик", "Только вы видите. Поделиться нельзя", false, true),
    ACCEPTANCE("acceptance", "03", "Принимаю работу", "Что сдали и чего не хватает", false, false),
    ORAL("oral", "04", "Договорились на словах", "Что, сроки и цена — пока никто не передумал", false, false),
    DISPUTE("dispute", "05", "Снимок сайта или объявления", "Страница на дату + видео и файлы", true, false),
    CHAT("chat", "06", "Переписка", "Чат, скрин, видео и файлы", false, false);

    companion object {
        /**
         * Unknown or empty ids fall back to RENT rather than failing, so callers always get a
         * constant; for example fromId("x") returns RENT.
         */
        fun fromId(id: String): SceneType = entries.firstOrNull { it.id == id } ?: RENT
    }
}
