/*
 * Reads UPnP device descriptions and service descriptions (SCPD) from raw XML text using regular
 * expressions, not a full XML parser. parseXmlContent takes device fields from the first matching
 * tags, builds an identity through stableDeviceIdentity, and passes service extraction to
 * parseEndpoints. parseScpdServiceCapabilities gathers action names and the TransportPlaySpeed
 * allowed values. For those values it uses a strict tag walker, parseAllowedValues with
 * findXmlTagEnd, that refuses any structure it cannot follow. Every element pattern accepts an
 * optional namespace prefix and ignores case, and resolveUrl joins relative service URLs to a
 * base.
 */
package com.yy.myuko.feature.cast.ssdp

import io.ktor.http.Url

fun parseEndpoints(
    locationUrl: String,
    xmlContent: String,
): Endpoints {
    var avTransport: AVTransport? = null
    var renderingControl: RenderingControl? = null
    var connectionManager: ConnectionManager? = null

    // Each service block is read on its own. Blocks without serviceType or controlURL are skipped,
    // and the other fields default to empty. A later block of the same kind overwrites an earlier
    // one.
    SERVICE_PATTERN
        .findAll(xmlContent)
        .map { it.groupValues[1] }
        .forEach { serviceXml ->
            val serviceType = tagValue(serviceXml, "serviceType") ?: return@forEach
            val controlUrl = tagValue(serviceXml, "controlURL") ?: return@forEach
            val eventSubUrl = tagValue(serviceXml, "eventSubURL").orEmpty()
            val serviceDescriptionUrl = tagValue(serviceXml, "SCPDURL").orEmpty()
            val serviceId = tagValue(serviceXml, "serviceId").orEmpty()

            // Types are tested by substring in this order, so a type containing several of these
            // names goes to the first branch. Types matching none are dropped.
            when {
                serviceType.contains("AVTransport", ignoreCase = true) ->
                    avTransport =
                        AVTransport(
                            serviceType,
                            serviceId,
                            controlUrl,
                            eventSubUrl,
                            serviceDescriptionUrl,
                        )

                serviceType.contains("RenderingControl", ignoreCase = true) ->
                    renderingControl =
                        RenderingControl(
                            serviceType,
                            serviceId,
                            controlUrl,
                            eventSubUrl,
                            serviceDescriptionUrl,
                        )

                serviceType.contains("ConnectionManager", ignoreCase = true) ->
                    connectionManager =
                        ConnectionManager(
                            serviceType,
                            serviceId,
                            controlUrl,
                            eventSubUrl,
                            serviceDescriptionUrl,
                        )
            }
        }

    return Endpoints(
        avTransport = avTransport,
        renderingControl = renderingControl,
        connectionManager = connectionManager,
    )
}

/**
 * Returns null when there is no actionList element at all, or when TransportPlaySpeed exists but
 * its allowed values fail to parse. A self-closing actionList leaves group 1 empty and gives an
 * empty action set.
 */
internal fun parseScpdServiceCapabilities(xmlContent: String): ScpdServiceCapabilities? {
    val actionListMatch =
        Regex(
            """<(?:[A-Za-z_][\w.-]*:)?actionList\b[^>]*>([\s\S]*?)</(?:[A-Za-z_][\w.-]*:)?actionList>|<(?:[A-Za-z_][\w.-]*:)?actionList\b[^>]*/>""",
            RegexOption.IGNORE_CASE,
        ).find(xmlContent) ?: return null
    val actionList = actionListMatch.groupValues.getOrNull(1).orEmpty()
    // Action names are trimmed, blank ones are dropped, and duplicates collapse into the set.
    val actions =
        ACTION_PATTERN
            .findAll(actionList)
            .mapNotNull { value -> tagValue(value.groupValues[1], "name")?.trim()?.takeIf { it.isNotEmpty() } }
            .toSet()
    // Searches the whole document, not only the action list, and takes the first stateVariable
    // whose name equals TransportPlaySpeed, ignoring case.
    val transportPlaySpeed =
        STATE_VARIABLE_PATTERN
            .findAll(xmlContent)
            .map { it.groupValues[1] }
            .firstOrNull { tagValue(it, "name").equals("TransportPlaySpeed", ignoreCase = true) }
    val parsedSpeeds = transportPlaySpeed?.let(::parseAllowedValues)
    // An absent variable means no speeds, but a present and malformed one invalidates the whole
    // result.
    if (transportPlaySpeed != null && parsedSpeeds == null) {
        return null
    }
    val speeds = parsedSpeeds.orEmpty()

    return ScpdServiceCapabilities(
        actions = actions,
        playbackSpeeds = speeds,
    )
}

/**
 * Walks tags one at a time, with path as the stack of open element names. Returns the values of
 * the single top-level allowedValueList, an empty set if there is none, or null on any rejected
 * structure.
 */
private fun parseAllowedValues(stateVariableXml: String): Set<String>? {
    val values = mutableSetOf<String>()
    val path = mutableListOf<String>()
    var allowedValueListSucceeded = false
    var activeAllowedValueListDepth: Int? = null
    var activeAllowedValueDepth: Int? = null
    var activeAllowedValueStart = -1
    var index = 0

    while (index < stateVariableXml.length) {
        val tagStart = stateVariableXml.indexOf('<', startIndex = index)
        val textEnd = if (tagStart >= 0) tagStart else stateVariableXml.length
        val text = stateVariableXml.substring(index, textEnd)
        // Non-whitespace text is refused outside every element, and also directly inside the list
        // when it is not within an allowedValue.
        if (text.isNotBlank() && (path.isEmpty() || (activeAllowedValueListDepth != null && activeAllowedValueDepth == null))) {
            return null
        }
        if (tagStart < 0) break

        when {
            // Comments and processing instructions are skipped only outside the list. Inside it
            // they cause rejection.
            stateVariableXml.startsWith("<!--", startIndex = tagStart) -> {
                if (activeAllowedValueListDepth != null) return null
                val commentEnd = stateVariableXml.indexOf("-->", startIndex = tagStart + 4)
                if (commentEnd < 0) return null
                index = commentEnd + 3
            }

            stateVariableXml.startsWith("<?", startIndex = tagStart) -> {
                if (activeAllowedValueListDepth != null) return null
                val declarationEnd = stateVariableXml.indexOf("?>", startIndex = tagStart + 2)
                if (declarationEnd < 0) return null
                index = declarationEnd + 2
            }

            // Any other markup starting with "<!" is refused.
            stateVariableXml.startsWith("<!", startIndex = tagStart) -> return null

            else -> {
                // Null here means the tag never ends or holds a '<' before its end.
                val tagEnd = findXmlTagEnd(stateVariableXml, tagStart) ?: return null
                val rawTag = stateVariableXml.substring(tagStart + 1, tagEnd).trim()
                // A closing tag must equal the innermost open name exactly, prefix and case
                // included.
                val closingMatch = XML_END_TAG_PATTERN.matchEntire(rawTag)
                if (closingMatch != null) {
                    val closingName = closingMatch.groupValues[1]
                    val openingName = path.lastOrNull() ?: return null
                    if (openingName != closingName) return null
                    val closingDepth = path.size
                    // Matching depth identifies which tracked element is closing. For example,
                    // "<allowedValue> 1.0 </allowedValue>" slices " 1.0 ", trims it and adds
                    // "1.0".
                    when (closingDepth) {
                        activeAllowedValueDepth -> {
                            val value = stateVariableXml.substring(activeAllowedValueStart, tagStart).trim()
                            if (value.contains('<') || value.contains('>')) return null
                            // Emptiness is checked after entity decoding, so a value that decodes
                            // to nothing is refused.
                            values += decodeXmlEntities(value).also { if (it.isEmpty()) return null }
                            activeAllowedValueDepth = null
                        }

                        activeAllowedValueListDepth -> activeAllowedValueListDepth = null
                    }
                    path.removeAt(path.lastIndex)
                } else {
                    val openingMatch = XML_START_TAG_PATTERN.matchEntire(rawTag) ?: return null
                    val elementName = openingMatch.groupValues[1]
                    val localName = elementName.substringAfterLast(':')
                    val selfClosing = openingMatch.groupValues[2].isNotEmpty()
                    when {
                        // Only one allowedValueList is accepted, and only at the top level. A
                        // self-closing one counts as found but adds nothing, which yields an empty
                        // set.
                        localName.equals("allowedValueList", ignoreCase = true) -> {
                            if (allowedValueListSucceeded || path.isNotEmpty()) return null
                            if (!selfClosing) {
                                path += elementName
                                activeAllowedValueListDepth = path.size
                            }
                            allowedValueListSucceeded = true
                        }

                        localName.equals("allowedValue", ignoreCase = true) -> {
                            // Each allowedValue must be a direct, non-self-closing child of the
                            // open list.
                            if (activeAllowedValueListDepth == null || path.size != activeAllowedValueListDepth || selfClosing) {
                                return null
                            }
                            path += elementName
                            activeAllowedValueDepth = path.size
                            activeAllowedValueStart = tagEnd + 1
                        }

                        // Any other element inside the list is refused. Outside it,
                        // non-self-closing elements are pushed so their closing tag can be
                        // matched.
                        activeAllowedValueListDepth != null -> return null
                        !selfClosing -> path += elementName
                    }
                }
                index = tagEnd + 1
            }
        }
    }

    // Succeeds only when every opened element was closed and neither tracked depth is still open.
    return if (
        path.isEmpty() &&
        activeAllowedValueListDepth == null &&
        activeAllowedValueDepth == null
    ) {
        if (allowedValueListSucceeded) values else emptySet()
    } else {
        null
    }
}

/**
 * Scans past the '<' for the first '>' not inside a single- or double-quoted attribute value. A
 * '<' anywhere before that, even inside quotes, gives null.
 */
private fun findXmlTagEnd(
    xml: String,
    start: Int,
): Int? {
    var quote: Char? = null
    for (index in (start + 1) until xml.length) {
        val character = xml[index]
        when {
            character == '<' -> return null
            quote != null && character == quote -> quote = null
            quote == null && (character == '\'' || character == '"') -> quote = character
            quote == null && character == '>' -> return index
        }
    }
    return null
}

/**
 * Missing text fields get fixed defaults. Throws IllegalArgumentException when neither the
 * description's UDN nor the USN provides an identity.
 */
fun parseXmlContent(
    locationUrl: String,
    xmlContent: String,
    usn: String?,
): DeviceInfo {
    val friendlyName = tagValue(xmlContent, "friendlyName") ?: "DLNA Device"
    val manufacturer = tagValue(xmlContent, "manufacturer") ?: "Unknown"
    val modelName = tagValue(xmlContent, "modelName") ?: "Unknown Model"
    val deviceType = tagValue(xmlContent, "deviceType") ?: "Unknown"
    val udn =
        stableDeviceIdentity(tagValue(xmlContent, "UDN"), usn)
            ?: throw IllegalArgumentException("设备描述与 SSDP 响应均缺少稳定设备身份")
    val endpoints = parseEndpoints(locationUrl, xmlContent)

    return DeviceInfo(
        udn = udn,
        friendlyName = friendlyName.trim(),
        manufacturer = manufacturer.trim(),
        modelName = modelName.trim(),
        deviceType = deviceType.trim(),
        endpoints = endpoints,
        locationUrl = locationUrl,
    )
}

fun resolveUrl(
    baseUrl: String,
    rel: String,
): String {
    if (rel.startsWith("http://") || rel.startsWith("https://")) return rel
    val base = Url(baseUrl)
    val port =
        when {
            // A port of 0 is treated as unspecified and replaced with the scheme default.
            base.port != 0 -> base.port
            base.protocol.name == "https" -> 443
            else -> 80
        }
    val origin = "${base.protocol.name}://${base.host}:$port"
    return when {
        rel.startsWith("/") -> origin + rel
        else -> {
            val basePath = base.encodedPath.ifEmpty { "/" }
            // A path ending in "/" is used as the directory. Otherwise the part after the last "/"
            // is dropped, and dot segments in rel are kept as written.
            val dir = if (basePath.endsWith("/")) basePath else basePath.substringBeforeLast("/", "") + "/"
            origin + dir + rel
        }
    }
}

/**
 * A non-blank trimmed UDN wins. Otherwise the USN part before "::" is used only if it starts with
 * "uuid:" and has more after it. For example, "uuid:abc::urn:x" gives "uuid:abc", while a bare
 * "uuid:" gives null.
 */
fun stableDeviceIdentity(
    udn: String?,
    usn: String?,
): String? {
    udn?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    return usn?.trim()?.substringBefore("::")?.trim()?.takeIf { it.startsWith("uuid:", ignoreCase = true) && it.length > 5 }
}

/**
 * Returns the first element with this local name under any prefix, ignoring case, with its body
 * trimmed and then entity-decoded. The result is null when absent and empty for an empty body. The
 * lazy capture stops at the first closing tag, so a nested element of the same name cuts the value
 * short.
 */
fun tagValue(
    xml: String,
    tag: String,
): String? {
    val escapedTag = Regex.escape(tag)
    val regex =
        Regex(
            """<(?:[A-Za-z_][\w.-]*:)?$escapedTag\b[^>]*>([\s\S]*?)</(?:[A-Za-z_][\w.-]*:)?$escapedTag>""",
            RegexOption.IGNORE_CASE,
        )
    val value = regex.find(xml)?.groupValues?.getOrNull(1) ?: return null
    return decodeXmlEntities(value.trim())
}

/**
 * The bodies of these patterns are lazy, so nested same-named elements end at the first closing
 * tag.
 */
private val SERVICE_PATTERN =
    Regex(
        """<(?:[A-Za-z_][\w.-]*:)?service\b[^>]*>([\s\S]*?)</(?:[A-Za-z_][\w.-]*:)?service>""",
        RegexOption.IGNORE_CASE,
    )

private val ACTION_PATTERN =
    Regex(
        """<(?:[A-Za-z_][\w.-]*:)?action\b[^>]*>([\s\S]*?)</(?:[A-Za-z_][\w.-]*:)?action>""",
        RegexOption.IGNORE_CASE,
    )

private val STATE_VARIABLE_PATTERN =
    Regex(
        """<(?:[A-Za-z_][\w.-]*:)?stateVariable\b[^>]*>([\s\S]*?)</(?:[A-Za-z_][\w.-]*:)?stateVariable>""",
        RegexOption.IGNORE_CASE,
    )

/**
 * Group 1 is the name with at most one prefix. Attributes must be quoted, and group 2 captures a
 * trailing "/" for self-closing tags. Unquoted attributes or stray tokens do not match.
 */
private val XML_START_TAG_PATTERN =
    Regex(
        """^([A-Za-z_][\w.-]*(?::[A-Za-z_][\w.-]*)?)(?:\s+[A-Za-z_][\w.-]*(?::[A-Za-z_][\w.-]*)?\s*=\s*(?:"[^"]*"|'[^']*'))*\s*(/)?$""",
    )

/**
 * Matches "/" plus a name, allowing whitespace after the name only.
 */
private val XML_END_TAG_PATTERN =
    Regex("""^/([A-Za-z_][\w.-]*(?::[A-Za-z_][\w.-]*)?)\s*$""")
