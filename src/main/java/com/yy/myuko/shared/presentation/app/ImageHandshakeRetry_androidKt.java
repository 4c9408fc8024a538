/*
 * Decides whether a throwable counts as a TLS handshake failure by walking its cause chain one
 * link at a time.
 */
package com.yy.myuko.shared.presentation.app;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import kotlin.text.StringsKt;

public final class ImageHandshakeRetry_androidKt {
    /**
     * 识别 TLS 握手类失败。
     *
     * 证书"内容"类错误（CertificateException / CertPathValidatorException）直接判定为非握手失败。
     *
     * 沿 cause 链最多穿透 8 层，已知类型（instanceof）优于文案；SSLException 文案含 "handshake" 只是兜底。
     */
    public static final boolean isHandshakeFailure(Throwable th) {
        Throwable cur = th;
        boolean hit = false;
        int depth = 0;
        // A failure wrapped deeper than the eighth link is never examined, and a cyclic cause
        // chain still ends.
        while (cur != null && depth < 8) {
            // This returns immediately even if an earlier link already set hit. For example, an
            // SSLHandshakeException caused by a CertificateException yields false.
            if (cur instanceof CertificateException || cur instanceof CertPathValidatorException) {
                return false; // 证书内容校验失败，不按握手故障处理
            }
            if (cur instanceof SSLHandshakeException || cur instanceof SSLProtocolException) {
                hit = true;
            }
            // An SSLHandshakeException is also an SSLException, so both checks may fire on one
            // link; hit simply stays true.
            if (cur instanceof SSLException) {
                String msg = cur.getMessage();
                if (msg != null && StringsKt.contains(msg, "handshake", true)) {
                    hit = true;
                }
            }
            cur = cur.getCause();
            depth++;
        }
        // A null input skips the loop and returns false.
        return hit;
    }
}
