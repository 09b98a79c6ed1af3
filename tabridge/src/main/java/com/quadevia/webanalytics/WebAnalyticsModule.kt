package com.quadevia.webanalytics

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import org.json.JSONObject
import java.net.URLDecoder

class WebAnalyticsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * The one WebView that every JavaScript call targets; it stays null until initializeWebMode
     * assigns it on the UI thread.
     */
    private var wb: WebView? = null
    private var isDebugMode = false
    private var userId: String? = null
    /**
     * Read when a store_cookies URL arrives and again when a page finishes loading, so it takes
     * effect for later requests without rebuilding the WebView.
     */
    private var shouldPersistCookies = false

    /**
     * JavaScript looks up this native module under the returned name.
     */
    override fun getName(): String {
        return "WebAnalytics"
    }

    @ReactMethod
    fun debugMode(enabled: Boolean, promise: Promise) {
        // The flag is only sent inside the config of instances added later, so instances that
        // already exist keep the value they were added with.
        isDebugMode = enabled

        UiThreadUtil.runOnUiThread {
            // This is a static setting, so it applies to every WebView in the process, not only to
            // wb.
            WebView.setWebContentsDebuggingEnabled(enabled)
            promise.resolve(Arguments.createMap())
        }
    }

    @ReactMethod
    fun persistCookies(persist: Boolean, promise: Promise) {
        shouldPersistCookies = persist
        promise.resolve(Arguments.createMap())
    }

    @ReactMethod
    fun logEvent(name: String, data: ReadableMap, promise: Promise) {
        try{
            // Encoding happens before the call is posted, so a conversion error rejects the
            // promise. The promise resolves as soon as the call is queued, so errors inside the
            // page never reach it.
            val encodedData = Utils.getEncodedJSONString(data)
            logEventToWb(name, encodedData)
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }


    @ReactMethod
    fun logPageView(data: ReadableMap, promise: Promise) {
        try{
            val encodedData = Utils.getEncodedJSONString(data)
            logPageViewToWb(encodedData)
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }


    @ReactMethod
    fun logScreenView(data: ReadableMap, promise: Promise) {
        try{
            val encodedData = Utils.getEncodedJSONString(data)
            logScreenViewToWb(encodedData)
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }


    @ReactMethod
    fun setUserId(userId: String?, promise: Promise) {
        try{
            // The value is only stored here and reaches the page as user_id in the config of
            // instances added afterwards.
            this.userId = userId
            promise.resolve(Arguments.createMap())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }


    @ReactMethod
    fun addInstance(config: ReadableMap, promise: Promise) {
        val instanceName = config.getString("name")
        // The whole map is converted, name included, while the name is also passed separately as
        // the first argument of addProject.
        val jsonConfig = Utils.convertMapToJson(config)
        
        addInstanceToWb(instanceName, jsonConfig)
        promise.resolve(Arguments.createMap())
    }


    @ReactMethod
    fun removeInstance(name: String, promise: Promise) {
        removeInstanceFromWb(name)
        promise.resolve(Arguments.createMap())
    }


    @SuppressLint("SetJavaScriptEnabled")
    @ReactMethod
    fun initializeWebMode(html: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                // The activity is read on the UI thread, because it can change between posting
                // this block and running it.
                val context = currentActivity

                if (context == null) {
                    promise.reject(Exception("Can't initialize WebView, missing activity context"))
                    return@runOnUiThread
                }

                val webView = WebView(context)
                val webSettings: WebSettings = webView.settings
                
                // Habilitar JavaScript e acceso a local
                webSettings.javaScriptEnabled = true
                webSettings.allowContentAccess = true
                webSettings.allowFileAccess = true
                webSettings.allowFileAccessFromFileURLs = true
                webSettings.allowUniversalAccessFromFileURLs = true
                
                // Habilitar almacenamiento
                webSettings.databaseEnabled = true
                webSettings.domStorageEnabled = true

                // Configurar CookieManager para aceptar cookies
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val url = request.url.toString()
                        
                        // Comprobar si es una URL local (starts with local://)
                        return if (url.startsWith("local://")) {
                            Log.d("WebAnalytics", "Intercepted local URL: $url")
                            val pathAndQuery = url.substringAfter("local://")
                            val action = pathAndQuery.substringBefore("?")
                            val query = url.substringAfter("?", "")
                            
                            when (action) {
                                "store_cookies" -> {
                                    if(!shouldPersistCookies){
                                        // The navigation is still cancelled here; only the saving
                                        // step is skipped.
                                        return true
                                    }

                                    Log.d("WebAnalytics", "SaveData action with query: $query")
                                    
                                    // Obtener valor de cookies (si existe)
                                    val params = query.split("&")
                                    var cookiesValue: String? = null
                                    
                                    for (param in params) {
                                        // A limit of 2 keeps any later = in the value, so
                                        // cookies=a=b yields a=b.
                                        val keyValue = param.split("=", limit = 2)
                                        if (keyValue.size == 2 && keyValue[0] == "cookies") {
                                            cookiesValue = keyValue[1]
                                            break
                                        }
                                    }
                                    
                                    if (cookiesValue != null) {
                                        // Turns the example value a%3Db into a=b before it is
                                        // stored.
                                        val decodedCookies = URLDecoder.decode(cookiesValue, "UTF-8")
                                        Log.d("WebAnalytics", "Extracted cookies: $decodedCookies")
                                        
                                        try {
                                            val sharedPrefs = reactApplicationContext.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE)
                                            // apply() writes asynchronously. This is the same key
                                            // that getStoredCookies reads back.
                                            sharedPrefs.edit().putString("wa_ga_cookies", decodedCookies).apply()
                                            Log.d("WebAnalytics", "Cookies saved to SharedPreferences with key: wa_ga_cookies")
                                        } catch (e: Exception) {
                                            Log.e("WebAnalytics", "Error saving cookies to SharedPreferences", e)
                                        }
                                    } else {
                                        Log.d("WebAnalytics", "No cookies parameter found in the query")
                                    }
                                    true
                                }
                                else -> {
                                    Log.d("WebAnalytics", "Unknown action: $action with query: $query")
                                    true
                                }
                            }
                        } else {
                            // No es una URL local, permitir carga normal
                            false
                        }
                    }
                    
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        
                        // Asegurarse de que las cookies se persistan
                        cookieManager.flush()
                        
                        val cookiesToLoad = getStoredCookies()
                        if (cookiesToLoad.isNotEmpty()) {
                            // wb is already set by the time this runs, because the assignment
                            // comes right after loadDataWithBaseURL in the same UI-thread block,
                            // and onPageFinished runs later.
                            currentActivity?.runOnUiThread {
                                wb?.evaluateJavascript("loadGA4Cookies('${escapeJs(cookiesToLoad)}')", null)
                            }
                        }
                        // Resolving here means initializeWebMode settles only after the page has
                        // loaded, not when the WebView is created.
                        promise.resolve(Arguments.createMap())
                    }
                }
                
                // Habilitar soporte para WebChromeClient
                webView.webChromeClient = WebChromeClient()
                
                // The base URL gives the inline HTML an http origin, so its cookies and DOM
                // storage have an origin to belong to.
                webView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null)

                // Until this assignment, event, page view, screen view and instance calls find wb
                // null and do nothing. A WebView from an earlier call is released first.
                wb?.destroy()
                wb = webView
            } catch (e: Exception) {
                e.printStackTrace()
                promise.reject(e)
            }
        }
    }

    private fun getStoredCookies(): String {
        return try {
            val sharedPrefs = reactApplicationContext.getSharedPreferences("WebAnalyticsPreferences", Context.MODE_PRIVATE)
            
            // Turning persistence off also deletes cookies saved earlier, and this happens the
            // next time a page finishes loading.
            if(!shouldPersistCookies) {
                // Eliminar las cookies almacenadas si no se deben persistir
                sharedPrefs.edit().remove("wa_ga_cookies").apply()
                return ""
            }

            val cookies = sharedPrefs.getString("wa_ga_cookies", null) ?: ""
            cookies
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    // Escapa un valor para insertarlo dentro de un literal de cadena JavaScript con comillas simples
    private fun escapeJs(value: String?): String? {
        // Backslashes are escaped first; otherwise the backslashes added for quotes would be
        // doubled again. For example, it's becomes it\'s. A null input returns null, and Kotlin
        // templates print that as the text null.
        return value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "\\r")
    }

    private fun addInstanceToWb(name: String?, config: JSONObject) {
        // The caller's JSONObject is changed in place. debug_mode and user_id take the module
        // state as it is at this moment.
        config.put("debug_mode", isDebugMode)

        if (!userId.isNullOrEmpty()) {
            config.put("user_id", userId)
        }

        val jsonString = Utils.encodeURIComponent(config.toString())

        // With no current activity nothing is posted, yet addInstance still resolves its promise.
        // The same holds for the other posting helpers below.
        currentActivity?.runOnUiThread {
            wb?.evaluateJavascript("addProject('${escapeJs(name)}', '$jsonString')", null)
        }
    }


    private fun removeInstanceFromWb(name: String) {
        currentActivity?.runOnUiThread {
            wb?.evaluateJavascript("deleteProject('${escapeJs(name)}')", null)
        }
    }

    private fun logEventToWb(name: String, string: String) {
        currentActivity?.runOnUiThread {
            // Only the event name goes through escapeJs; the encoded data is inserted as Utils
            // returned it.
            wb?.evaluateJavascript("logEvent('${escapeJs(name)}', '$string')", null)
        }
    }

    private fun logPageViewToWb(string: String) {
        currentActivity?.runOnUiThread {
            wb?.evaluateJavascript("logPageView('$string')", null)
        }
    }


    private fun logScreenViewToWb(string: String) {
        currentActivity?.runOnUiThread {
            // If wb is still null when this runs, the screen view is dropped without any error.
            wb?.evaluateJavascript("logScreenView('$string')", null)
        }
    }
}
