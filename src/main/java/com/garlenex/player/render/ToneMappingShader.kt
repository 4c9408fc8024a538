/*
 * Assembles the source of a GLSL ES fragment shader for an external OES video texture, with its
 * numeric constants formatted as GLSL literals when the object is initialized. Per pixel it takes
 * the center sample and optionally adds a 5-tap Laplacian sharpen. When tone mapping is on, it
 * then decodes PQ or HLG to nits, divides by 203 as reference white, converts BT.2020 to BT.709
 * and applies ACES plus gamma 2.2. A filter preset, Daltonization color-vision correction and a
 * final clamp follow in that fixed order. The caller must set every uniform, including uTexelSize,
 * before drawing; glslFloat and glslMat3 supply the literals that the shader string embeds.
 */
package com.garlenex.player.render

import java.math.BigDecimal

/**
 * HDR → SDR 色调映射片段着色器 (含伪超分锐化、滤镜预设与色觉辅助后处理)。
 */
object ToneMappingShader {
    // 行主序 9 个 mat3 系数 (源主色 → BT.709); 由 Kotlin 常量转列主序 GLSL "mat3(...)" 字面量。
    // 须在 FRAGMENT_SHADER 之前声明, 拼装着色器时要用到。
    private val BT2020_TO_BT709_ROWS = doubleArrayOf(
        1.6605, -0.5876, -0.0728,
        -0.1246, 1.1329, -0.0083,
        -0.0182, -0.1006, 1.1187,
    )

    /** 外部 OES 纹理的片段着色器源码; 数值常量在初始化时拼入。 */
    val FRAGMENT_SHADER: String = """
        #extension GL_OES_EGL_image_external : require
        #ifdef GL_FRAGMENT_PRECISION_HIGH
        precision highp float;
        #else
        precision mediump float;
        #endif
        
        varying vec2 vTextureCoord;
        uniform samplerExternalOES uTexture;
        uniform int uEnableToneMapping;
        // HDR 传输函数（MediaFormat 编码）：6 = ST2084（PQ），7 = HLG；只在 uEnableToneMapping == 1 时用
        uniform int uTransfer;
        uniform int uEnableSharpen;   // 0 = 直出(1次采样); 1 = 5-tap 伪超分锐化(仅超分开启+强机)
        // 滤镜预设: 0=原画 1=鲜艳 2=柔和 3=暖色 4=冷色 5=怀旧 6=黑白
        uniform int uFilterMode;
        // 色觉辅助(护色/Daltonization): 0=关 1=红色盲(protanopia) 2=绿色盲(deuteranopia) 3=蓝色盲(tritanopia)
        uniform int uColorVisionMode;
        // 采样步长 = 1/视频帧尺寸 (由源帧分辨率驱动, 禁止写死档位)。
        // 用于超分锐化的 5-tap 邻域偏移; 缺尺寸时 CPU 侧回退到视口尺寸。
        uniform vec2 uTexelSize;

        // ST 2084 PQ EOTF（标准式，1.0.15 pq-shader 修）：码值 ⇒ 绝对亮度 nits
        vec3 pqToNits(vec3 n) {
            vec3 e = pow(max(n, vec3(0.0)), vec3(1.0 / ${glslFloat(78.84375)}));
            return 10000.0 * pow(max(e - vec3(${glslFloat(0.8359375)}), vec3(0.0)) / (vec3(${glslFloat(18.8515625)}) - ${glslFloat(18.6875)} * e), vec3(1.0 / ${glslFloat(0.1593017578125)}));
        }

        // HLG 逆 OETF + BT.2100 OOTF（峰值 ${glslFloat(1000.0)} nits，gamma ${glslFloat(1.2)}）：码值 ⇒ 显示亮度 nits
        vec3 hlgToNits(vec3 n) {
            vec3 v = max(n, vec3(0.0));
            vec3 lo = v * v / 3.0;
            vec3 hi = (exp((v - vec3(${glslFloat(0.55991073)})) / ${glslFloat(0.17883277)}) + vec3(${glslFloat(0.28466892)})) / 12.0;
            vec3 scene = mix(lo, hi, step(vec3(0.5), v));
            float ys = max(dot(scene, vec3(0.2627, 0.6780, 0.0593)), 0.000001);
            return ${glslFloat(1000.0)} * pow(ys, ${glslFloat(1.2)} - 1.0) * scene;
        }

        // BT.2020 ⇒ BT.709（线性光）。GLSL mat3 按列填，由 Kotlin 行主序常量转出。
        const mat3 BT2020_TO_BT709 = ${glslMat3(BT2020_TO_BT709_ROWS)};

        // 线性（参考白 = 1）⇒ SDR 线性 0–1（Narkowicz ACES 近似）
        vec3 toneMapAces(vec3 x) {
            vec3 v = max(x, vec3(0.0)) * ${glslFloat(0.6)};
            return clamp((v * (2.51 * v + 0.03)) / (v * (2.43 * v + 0.59) + 0.14), 0.0, 1.0);
        }

        // 滤镜后处理: 在 tone-map / 锐化之后对最终 RGB 做色彩调整。
        const vec3 LUMA = vec3(0.299, 0.587, 0.114);
        vec3 applyFilter(vec3 rgb) {
            if (uFilterMode == 0) return rgb;                 // 原画
            float g = dot(rgb, LUMA);
            if (uFilterMode == 1) {                           // 鲜艳: 饱和度↑ 微对比
                vec3 s = mix(vec3(g), rgb, 1.45);
                return clamp((s - 0.5) * 1.08 + 0.5, 0.0, 1.0);
            } else if (uFilterMode == 2) {                    // 柔和: 对比度↓ 饱和度略降
                vec3 s = mix(vec3(g), rgb, 0.85);
                return clamp((s - 0.5) * 0.82 + 0.5 + 0.03, 0.0, 1.0);
            } else if (uFilterMode == 3) {                    // 暖色
                return clamp(rgb * vec3(1.12, 1.02, 0.85), 0.0, 1.0);
            } else if (uFilterMode == 4) {                    // 冷色
                return clamp(rgb * vec3(0.86, 1.0, 1.15), 0.0, 1.0);
            } else if (uFilterMode == 5) {                    // 怀旧 (sepia)
                vec3 sep = vec3(
                    dot(rgb, vec3(0.393, 0.769, 0.189)),
                    dot(rgb, vec3(0.349, 0.686, 0.168)),
                    dot(rgb, vec3(0.272, 0.534, 0.131))
                );
                return clamp(sep, 0.0, 1.0);
            } else if (uFilterMode == 6) {                    // 黑白
                return vec3(g);
            }
            return rgb;
        }

        // 色觉辅助 · Daltonization(护色校正)。
        // 原理：先用色盲"模拟矩阵"算出该类色盲实际能看到的颜色 sim，取丢失的色差
        // err = rgb - sim，再把 err 按经典再分配矩阵注回其他通道，使原本难以分辨的
        // 红/绿/蓝差异被搬移到该用户仍敏感的通道上 → 画面颜色发生明显、可辨的偏移。
        vec3 applyColorVision(vec3 rgb) {
            if (uColorVisionMode == 0) return rgb;
            vec3 sim;
            if (uColorVisionMode == 1) {            // 红色盲 protanopia
                sim = vec3(
                    dot(rgb, vec3(0.567, 0.433, 0.000)),
                    dot(rgb, vec3(0.558, 0.442, 0.000)),
                    dot(rgb, vec3(0.000, 0.242, 0.758))
                );
            } else if (uColorVisionMode == 2) {     // 绿色盲 deuteranopia
                sim = vec3(
                    dot(rgb, vec3(0.625, 0.375, 0.000)),
                    dot(rgb, vec3(0.700, 0.300, 0.000)),
                    dot(rgb, vec3(0.000, 0.300, 0.700))
                );
            } else {                                // 蓝色盲 tritanopia
                sim = vec3(
                    dot(rgb, vec3(0.950, 0.050, 0.000)),
                    dot(rgb, vec3(0.000, 0.433, 0.567)),
                    dot(rgb, vec3(0.000, 0.475, 0.525))
                );
            }
            vec3 err = rgb - sim;
            // 误差再分配(经典 Daltonize 矩阵)：把丢失的红色差异补到绿/蓝通道。
            vec3 corr = vec3(
                0.0,
                err.r * 0.7 + err.g * 1.0,
                err.r * 0.7 + err.b * 1.0
            );
            return clamp(rgb + corr, 0.0, 1.0);
        }

        void main() {
            // 中心像素（始终 1 次采样）
            vec4 c = texture2D(uTexture, vTextureCoord);
            vec4 sharpened = c;

            // 伪超分锐化：默认关闭。5-tap Laplace 在全屏(2M+像素)时是弱 GPU 卡顿的主因，
            // 只有在 uEnableSharpen==1（用户开启超分且设备够强）时才执行这额外 4 次采样。
            if (uEnableSharpen == 1) {
                vec4 t = texture2D(uTexture, vTextureCoord + vec2(0.0, -uTexelSize.y));
                vec4 b = texture2D(uTexture, vTextureCoord + vec2(0.0,  uTexelSize.y));
                vec4 l = texture2D(uTexture, vTextureCoord + vec2(-uTexelSize.x, 0.0));
                vec4 r = texture2D(uTexture, vTextureCoord + vec2( uTexelSize.x, 0.0));
                vec4 laplace = c * 4.0 - t - b - l - r;   // 拉普拉斯边缘高通
                sharpened = c + laplace * 0.45;            // 叠加边缘权重 (强度 0.45)
            }

            // HDR 内容在 GL 路径一律映射到 SDR（GL 输出面永远是 SDR dataspace，屏再好系统也不替它做 HDR 显示）
            if (uEnableToneMapping == 1) {
                // 1. EOTF：码值 ⇒ nits（PQ / HLG 分开）
                vec3 nits = (uTransfer == 7) ? hlgToNits(sharpened.rgb) : pqToNits(sharpened.rgb);
                // 2. 按参考白归一，BT.2020 ⇒ BT.709
                vec3 lin709 = BT2020_TO_BT709 * (nits / ${glslFloat(203.0)});
                // 3. 压到 SDR，Gamma 2.2 编码
                sharpened.rgb = pow(toneMapAces(lin709), vec3(1.0 / 2.2));
            }
            
            // 滤镜后处理 (原画时为 no-op，零额外成本分支)
            sharpened.rgb = applyFilter(clamp(sharpened.rgb, 0.0, 1.0));

            // 色觉辅助 · 护色校正 (关闭时为 no-op，零额外成本分支)
            sharpened.rgb = applyColorVision(sharpened.rgb);

            // 输出限制阈值
            gl_FragColor = clamp(sharpened, 0.0, 1.0);
        }
    """

    // 十进制字面量, 无小数点时补 ".0" 以便 GLSL 视为 float。
    internal fun glslFloat(d: Double): String {
        // Parsing Double.toString rather than the double itself keeps the short decimal form, so
        // 0.6 stays "0.6" instead of its long binary expansion. toPlainString then expands the
        // exponent notation that toString uses for very small or large values: 1.0E-4 becomes
        // "0.00010". NaN or infinity makes the BigDecimal constructor throw NumberFormatException,
        // which would fail the object's initialization.
        val s = BigDecimal(d.toString()).toPlainString()
        // Most inputs already keep a point, because toString always writes one and the BigDecimal
        // keeps that scale: 1000.0 stays "1000.0". Only a negative scale drops it; 1.0E7 turns
        // into "10000000", and this line makes it "10000000.0" so GLSL reads a float rather than
        // an int.
        return if ('.' in s) s else "$s.0"
    }

    // 行主序 rows[9] 转 GLSL mat3 字面量 (GLSL mat3 按列填)。
    internal fun glslMat3(rows: DoubleArray): String {
        // The outer loop walks columns and the inner loop walks rows, so reading rows[r * 3 + c]
        // emits the matrix column by column. For c = 0 it yields rows[0], rows[3], rows[6], which
        // is 1.6605, -0.1246, -0.0182, the first column. An array shorter than 9 throws
        // ArrayIndexOutOfBoundsException, and any entries past the ninth are ignored.
        val col = (0 until 3).flatMap { c -> (0 until 3).map { r -> rows[r * 3 + c] } }
        // The result looks like "mat3(1.6605, -0.1246, -0.0182, -0.5876, ...)". Since GLSL fills
        // the first three arguments into column 0, the shader's matrix-times-vector product gives
        // the same per-row sums as the row-major Kotlin table reads.
        return col.joinToString(", ", "mat3(", ")") { glslFloat(it) }
    }
}
