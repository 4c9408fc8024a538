/*
 * Decides, without Android dependencies, what an H5 popup may load and how long it waits. An image
 * URL passes only if it uses https and its host is on the allowlist. A URL under the package
 * origin maps to a relative path. Raw timeout strings become bounded millisecond values, with
 * fallbacks when they are missing or out of range. Every function is stateless, so callers may use
 * them in any order. Inside the constant script, the `__myukoPopup` channel is captured into a
 * closure before the global is removed. The first `frame` report sets a flag that silences every
 * later message, including `ready`. Each native `user` reply resolves all pending `user()`
 * promises at once.
 */
package com.yy.myuko.feature.scriptpopup.h5

/**
 * H5 弹窗外壳的纯策略，零 Android 依赖（可单测）：
 * - 外链图片放行：只放行 `https://` + 白名单图片 host；
 * - 包内 URL 到包内相对路径的解析；
 * - `autoCloseMs` / `readyTimeoutMs` 参数解析（越界或无效时回退缺省值）；
 * - 注入页面的启动脚本 [BOOTSTRAP_JS]。
 */
internal object H5PopupPolicy {

    // 唯一放行的外链图片 host。
    private val IMAGE_HOSTS = setOf("images.example")

    /**
     * 页面启动脚本：禁用文本选择/拖拽/右键菜单，移除 WebRTC 相关全局对象，封堵 iframe 的
     * `contentWindow`/`contentDocument`，拦截 iframe/frame/object/embed 的创建与 HTML 写入
     * （发现即向原生端上报 `frame`），并以冻结的 `window.popup` 暴露 ready/close/track/navigate/user，
     * 经 `window.__myukoPopup` 消息通道与原生端通信。
     */
    val BOOTSTRAP_JS: String = """
        (function(){
          var doc = window.document;
          try {
            if (doc && doc.createElement) {
              var st = doc.createElement('style');
              st.textContent = '*:not(input):not(textarea){-webkit-user-select:none!important;user-select:none!important;-webkit-touch-callout:none!important}a,img{-webkit-user-drag:none!important}';
              (doc.head || doc.documentElement).appendChild(st);
            }
          } catch (x) {}
          try {
            if (doc && doc.addEventListener) ['contextmenu', 'selectstart', 'dragstart'].forEach(function(k){
              doc.addEventListener(k, function(e){
                var t = e.target;
                if (k === 'selectstart' && t && /^(INPUT|TEXTAREA)$/.test(t.tagName || '')) return;
                e.preventDefault();
              }, true);
            });
          } catch (x) {}
          ['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel','RTCSessionDescription','RTCIceCandidate'].forEach(function(k){
            try { delete window[k]; } catch (x) {}
            try { Object.defineProperty(window, k, { value: undefined, writable: false, configurable: false }); } catch (x) {}
          });
          try {
            var fp = window.HTMLIFrameElement && window.HTMLIFrameElement.prototype;
            if (fp) ['contentWindow','contentDocument'].forEach(function(k){
              Object.defineProperty(fp, k, { get: function(){ return null; }, configurable: false });
            });
          } catch (x) {}
          var n = window.__myukoPopup, bad = false;
          try { delete window.__myukoPopup; } catch (x) {}
          try { if (window.__myukoPopup) Object.defineProperty(window, '__myukoPopup', { value: undefined, writable: false, configurable: false }); } catch (x) {}
          function frame(){ if (bad) return; bad = true; try { if (n) n.postMessage(JSON.stringify({m:'frame'})); } catch (x) {} }
          function deny(){ frame(); throw new Error('h5_frame'); }
          var TAG = /^(iframe|frame|object|embed)$/i, HTML = /<\s*(iframe|frame|object|embed)[\s>\/]/i;
          function lock(o, k, v){ Object.defineProperty(o, k, { value: v, writable: false, configurable: false }); }
          function wrapHtml(o, k, i){
            var f = o && o[k]; if (typeof f !== 'function') return;
            lock(o, k, function(){ if (HTML.test(String(arguments[i]))) deny(); return f.apply(this, arguments); });
          }
          function wrapSetter(o, k){
            var d = o && Object.getOwnPropertyDescriptor(o, k); if (!d || !d.set) return;
            Object.defineProperty(o, k, { get: d.get, set: function(v){ if (HTML.test(String(v))) deny(); d.set.call(this, v); }, configurable: false });
          }
          try {
            var D = window.Document && window.Document.prototype;
            if (D) {
              [['createElement', 0], ['createElementNS', 1]].forEach(function(a){
                var f = D[a[0]]; if (typeof f !== 'function') return;
                lock(D, a[0], function(){ if (TAG.test(String(arguments[a[1]]))) deny(); return f.apply(this, arguments); });
              });
              ['write', 'writeln'].forEach(function(k){
                var f = D[k]; if (typeof f !== 'function') return;
                lock(D, k, function(){ for (var i = 0; i < arguments.length; i++) if (HTML.test(String(arguments[i]))) deny(); return f.apply(this, arguments); });
              });
            }
            var E = window.Element && window.Element.prototype;
            wrapSetter(E, 'innerHTML'); wrapSetter(E, 'outerHTML'); wrapHtml(E, 'insertAdjacentHTML', 1);
            wrapSetter(window.ShadowRoot && window.ShadowRoot.prototype, 'innerHTML');
            wrapHtml(window.Range && window.Range.prototype, 'createContextualFragment', 0);
            wrapHtml(E, 'setHTMLUnsafe', 0);
            wrapHtml(window.ShadowRoot && window.ShadowRoot.prototype, 'setHTMLUnsafe', 0);
            wrapHtml(window.Document, 'parseHTMLUnsafe', 0);
            wrapHtml(window.DOMParser && window.DOMParser.prototype, 'parseFromString', 0);
          } catch (x) {}
          function chk(){ if (window.length > 0) frame(); }
          chk();
          try {
            if (typeof MutationObserver === 'function' && window.document) new MutationObserver(chk).observe(window.document, { childList: true, subtree: true });
            if (window.addEventListener) { window.addEventListener('DOMContentLoaded', chk); window.addEventListener('load', chk); }
          } catch (x) {}
          if (!n) return;
          var pending = [];
          n.onmessage = function(e){
            var d; try { d = JSON.parse(e.data); } catch (x) { return; }
            if (d && d.m === 'user') { var q = pending; pending = []; q.forEach(function(r){ r(d.v); }); }
          };
          function send(o){ if (!bad) n.postMessage(JSON.stringify(o)); }
          var p = {
            ready: function(){ chk(); send({m:'ready'}); },
            close: function(){ send({m:'close'}); },
            track: function(ev){ send({m:'track', event:String(ev)}); },
            navigate: function(t){ var o = {m:'navigate'}; for (var k in t) { if (k !== 'm') o[k] = t[k]; } send(o); },
            user: function(){ chk(); return new Promise(function(r){ pending.push(r); send({m:'user'}); }); }
          };
          Object.freeze(p);
          Object.defineProperty(window, 'popup', { value: p, writable: false, configurable: false });
        })();
    """.trimIndent()

    /** `autoClose` 取 5000–120000 毫秒；缺省、越界或无效时回退 30s。 */
    fun autoCloseMs(raw: String?): Long =
        raw?.trim()?.toLongOrNull()?.takeIf { it in 5000L..120_000L } ?: DEFAULT_AUTO_CLOSE_MS

    /** 只放行 https + 白名单图片 host；其余一律拒绝。 */
    fun isAllowedImageUrl(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        val host = url.removePrefix("https://")
            .substringBefore('/').substringBefore('?').substringBefore('#')
        // The match is exact and case-sensitive, so subdomains and differently cased hosts do not
        // pass.
        return host in IMAGE_HOSTS
    }

    /** 包内 URL 转为包内相对路径（去掉 fragment 与 query）；非包内地址返回 null，路径为空时取入口页。 */
    fun packagePathOf(url: String): String? {
        if (!url.startsWith("https://h5popup.invalid/")) return null
        val tail = url.substring("https://h5popup.invalid/".length)
            .substringBefore('#').substringBefore('?')
        return tail.ifEmpty { "index.html" }
    }

    /**
     * Accepts a trimmed integer in 500–5000 ms inclusive. Otherwise it falls back to 1500 ms when
     * `probationRenderer` is set and to DEFAULT_READY_TIMEOUT_MS otherwise. For example, " 800 "
     * gives 800, while "6000", "abc" or null give 1500 or 3000.
     */
    fun readyTimeoutMs(raw: String?, probationRenderer: Boolean): Long =
        raw?.trim()?.toLongOrNull()?.takeIf { it in 500L..5000L }
            ?: if (probationRenderer) 1500L else DEFAULT_READY_TIMEOUT_MS

    /**
     * Lies inside the 5000–120000 range that autoCloseMs accepts.
     */
    private const val DEFAULT_AUTO_CLOSE_MS = 30_000L
    /**
     * Lies inside the 500–5000 range that readyTimeoutMs accepts.
     */
    private const val DEFAULT_READY_TIMEOUT_MS = 3000L
}
