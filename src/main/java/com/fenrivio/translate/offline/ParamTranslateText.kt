package com.fenrivio.translate.offline

import androidx.annotation.Keep

/**
 * 翻译入参
 */
@Keep
class ParamTranslateText(val fromCode: String, val toCode: String, val text: String)
