/*
 * Contract for an offline translation engine. Download, translate and downloaded checks report
 * through callbacks, while language tags and directories are returned directly. setCustomModuleDir
 * is documented to delete models under the previous directory. getCustomModuleDir only tells
 * whether a custom directory is in use.
 */
package com.fenrivio.translate.offline

import android.content.Context
import androidx.annotation.Keep
import java.io.File

@Keep
interface IOfflineTranslate {
    
    /**
     * 下载模型
     */
    fun downloadMode(paramDownload: ParamDownload, callback: IDownloadCallback?)
    
    /**
     * 翻译
     */
    fun translate(paramTranslateText: ParamTranslateText, callback: ITranslateCallback?)
    
    /**
     * 获取所有语种
     */
    fun allLanguageTags(): List<String>
    
    /**
     * 是否已下载模型
     */
    fun isDownloadedMode(paramModel: ParamModel, callback: IDownloadStatusCallback?)
    
    /**
     * 销毁
     */
    fun destroy()
    
    /**
     *  删除所有之前目录下的模型文件
     *  并且重置目录未最新的目录
     */
    fun setCustomModuleDir(context: Context, file: File?): Boolean
    
    /**
     * 获取自定义的目录，
     * 由于自定义目录下，只是存储了模型文件
     * 并不保存解压的文件，所以返回的目录不一定有文件
     * 引用仅用 判断是用默认目录，还是自定义目录
     */
    fun getCustomModuleDir(): File?
    
    /**
     * 获取模型 存放的目录
     */
    fun getModuleDir(context: Context, fromCode: String, toCode: String): File?
    
}
