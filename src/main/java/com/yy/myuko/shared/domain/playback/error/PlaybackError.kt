/*
 * Defines the closed set of failures the playback domain can report, and each case carries the
 * message string shown to the user. The top-level cases cover the login, ad and membership gates.
 * Nested interfaces group availability, quality, load, config and history failures, and Generic
 * wraps a GenericError. A caller can match on a case or on a whole group, or just read message.
 * The nested groups are plain, unsealed interfaces, so a when over one group's cases needs an else
 * branch.
 */
package com.yy.myuko.shared.domain.playback.error

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement

sealed interface PlaybackError {
    /**
     * Some cases fix this text as a constant, while others copy it from reason or a constructor
     * argument, so it is only as readable as the text the caller passes in.
     */
    val message: String

    data object LoginRequired : PlaybackError {
        override val message: String = "登录后即可播放"
    }

    /**
     * slotCode is carried only as data, and the message stays the same whatever slot is given.
     */
    data class AdRequired(
        val slotCode: String
    ) : PlaybackError {
        override val message: String = "看完一段广告就能继续播放"
    }

    /**
     * Unlike most cases, the message is a constructor parameter, so the caller supplies the text
     * together with the requirement.
     */
    data class MembershipRequired(
        val requirement: PlaybackMembershipRequirement,
        override val message: String
    ) : PlaybackError

    interface Availability : PlaybackError {
        data object PlayerUnavailable : Availability {
            override val message: String = "播放器不可用"
        }

        data object NoAvailablePlayers : Availability {
            override val message: String = "暂无可用播放源"
        }

        data object NoAvailableSelection : Availability {
            override val message: String = "目录中无可用剧集"
        }

        data class PlayerNotLoaded(
            val playerName: String
        ) : Availability {
            override val message: String = "播放器未加载: $playerName"
        }

        data class NoEpisodes(
            val playerName: String
        ) : Availability {
            override val message: String = "该播放源暂无剧集: $playerName"
        }

        data class EpisodeNotFound(
            val playerName: String,
            val episodeName: String
        ) : Availability {
            override val message: String = "剧集不存在: $playerName - $episodeName"
        }

        data class NoAvailableEpisodes(
            val playerName: String
        ) : Availability {
            override val message: String = "播放源「$playerName」暂无可用剧集"
        }

        /**
         * reason is shown as is, so an empty reason yields an empty message.
         */
        data class RouteUnavailable(
            val reason: String
        ) : Availability {
            override val message: String = reason
        }
    }

    interface Quality : PlaybackError {
        data object SameQuality : Quality {
            override val message: String = "清晰度相同，无需切换"
        }

        data object InvalidPlayUrl : Quality {
            override val message: String = "播放链接已失效，点重试重新加载"
        }

        data object NoAvailable : Quality {
            override val message: String = "无可用清晰度"
        }

        /**
         * Both fields are carried only as data, and the message is the same for any quality or
         * level; requiredLevelId defaults to null.
         */
        data class VipRequired(
            val quality: String,
            val requiredLevelId: String? = null
        ) : Quality {
            override val message: String = "该清晰度为会员专属，暂不可用"
        }
    }

    interface Load : PlaybackError {
        /**
         * Classifies an Unavailable failure, so callers can branch on the kind without parsing
         * reason.
         */
        enum class UnavailableKind {
            ResourceUnavailable,
            ResourceNotFound,
            InvalidRequest
        }

        data class UnsupportedResolver(
            val resolverType: String
        ) : Load {
            /**
             * The resolver type string itself becomes the user-facing message.
             */
            override val message: String = resolverType
        }

        data class SourcesFailed(
            val reason: String
        ) : Load {
            override val message: String = reason
        }

        data class Failed(
            val reason: String,
            /**
             * 结构化失败上下文；无详情时为 null。
             */
            val detail: PlaybackLoadFailureDetail? = null
        ) : Load {
            override val message: String = reason
        }

        data class Unavailable(
            val reason: String,
            val kind: UnavailableKind
        ) : Load {
            override val message: String = reason
        }

        /**
         * reason is kept as data only and is hidden behind a fixed user message.
         */
        data class ParseFailed(
            val reason: String
        ) : Load {
            override val message: String = "这部片暂时打不开，稍后再试"
        }

        data class ExchangeTokenExpired(
            val reason: String
        ) : Load {
            override val message: String = reason
        }

        /**
         * 本地缓存播放失败。
         * - [notCached]：这一集还没缓存完。
         * - [staleSource]：缓存内容已过时，需要联网播放或重新下载。
         */
        data class LocalSourceFailed(
            val partId: Long,
            val reason: String,
            val notCached: Boolean = false,
            val staleSource: Boolean = false
        ) : Load {
            /**
             * staleSource is checked first, so when both flags are true the stale text wins. When
             * neither flag is set, the message falls back to the same text as
             * Quality.InvalidPlayUrl.
             */
            override val message: String = when {
                staleSource -> "本集内容已更新，请联网播放，或在下载页删除该集后重新下载"
                notCached -> "这一集还没缓存完，联网后可以在线看"
                else -> "播放链接已失效，点重试重新加载"
            }
        }

        /**
         * @param offline 是否无法连接网络。
         *   offline → 对用户显示"无法连接至异次元世界~"；否则显示"加载失败，请重试"。
         */
        data class PlayersFailed(
            val reason: String,
            val offline: Boolean = false
        ) : Load {
            /**
             * reason never reaches the message; only the offline flag chooses between the two
             * fixed texts.
             */
            override val message: String = if (offline) {
                "无法连接至异次元世界~"
            } else {
                "加载失败，请重试"
            }
        }
    }

    interface Config : PlaybackError {
        data object InvalidRange : Config {
            override val message: String = "跳过设置无效，请重新设置"
        }

        data class SaveFailed(
            val reason: String
        ) : Config {
            /**
             * Each Config failure that has a reason appends it after a fixed prefix, so a reason
             * of "disk full" ends the message with "disk full".
             */
            override val message: String = "保存配置失败：$reason"
        }

        data class ClearFailed(
            val reason: String
        ) : Config {
            override val message: String = "清除配置失败：$reason"
        }

        data class LoadFailed(
            val reason: String
        ) : Config {
            override val message: String = "加载配置失败：$reason"
        }
    }

    interface History : PlaybackError {
        data class SaveFailed(
            val reason: String
        ) : History {
            /**
             * As with Config, the fixed prefix is followed by the raw reason.
             */
            override val message: String = "保存播放历史失败：$reason"
        }
    }

    data class Generic(
        val error: GenericError
    ) : PlaybackError {
        /**
         * The wrapped GenericError's message is forwarded, so the text comes from that error
         * rather than from this file.
         */
        override val message: String = error.message
    }
}
