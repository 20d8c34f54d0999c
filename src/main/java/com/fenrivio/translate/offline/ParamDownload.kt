package com.fenrivio.translate.offline

import android.content.Context
import androidx.annotation.Keep

/**
 * 模型下载入参
 */
@Keep
class ParamDownload(val context: Context, val languageTag: String)
