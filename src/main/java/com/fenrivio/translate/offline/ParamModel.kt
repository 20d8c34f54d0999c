package com.fenrivio.translate.offline

import androidx.annotation.Keep

/**
 * 模型查询入参
 */
@Keep
class ParamModel(val languageTag: String)
