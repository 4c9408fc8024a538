/*
 * Checks UPnP parsing for casting: parseXmlContent reads the device identity and service endpoints
 * from a description, parseScpdServiceCapabilities reads the action names and allowed play speeds,
 * and resolveUrl resolves service paths against the description location. It also covers the USN
 * fallback for a missing UDN, Unknown versus Unsupported action support, and refusal of a
 * malformed speed list.
 */
package com.yy.myuko.feature.cast.ssdp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceDescriptionParserTest {
    /**
     * Holds two services, one with absolute paths and one with relative ones, no ConnectionManager
     * service, and a friendly name padded with spaces.
     */
    private val description = """
        <?xml version="1.0"?>
        <root xmlns="urn:schemas-upnp-org:device-1-0"><device>
          <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
          <friendlyName> Living Room TV </friendlyName>
          <manufacturer>Acme</manufacturer><modelName>R1</modelName>
          <UDN>uuid:1234</UDN>
          <serviceList>
            <service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
              <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
              <SCPDURL>/avt.xml</SCPDURL><controlURL>/avt/control</controlURL><eventSubURL>/avt/event</eventSubURL></service>
            <service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>
              <serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
              <SCPDURL>rc.xml</SCPDURL><controlURL>rc/control</controlURL></service>
          </serviceList>
        </device></root>
    """.trimIndent()

    @Test
    fun readsDeviceAndServiceEndpoints() {
        // usn is null here, so the UDN can only come from the XML.
        val info = parseXmlContent("http://127.0.0.1:49152/desc/device.xml", description, usn = null)
        assertEquals("uuid:1234", info.udn)
        // Spaces around the friendly name are trimmed.
        assertEquals("Living Room TV", info.friendlyName)
        // Control URLs are kept as written in the description, not resolved.
        assertEquals("/avt/control", info.endpoints.avTransport?.controlURL)
        assertEquals("rc/control", info.endpoints.renderingControl?.controlURL)
        assertNull(info.endpoints.connectionManager)
        // With no SCPD read yet, the service cannot say whether it supports an action, so it
        // answers Unknown.
        assertEquals(ActionSupport.Unknown, info.endpoints.avTransport!!.actionSupport(AvTransportAction.Play))
        // A relative path resolves against the description's directory, while one with a leading
        // slash resolves against the host root.
        assertEquals("http://127.0.0.1:49152/desc/rc.xml", resolveUrl(info.locationUrl, "rc.xml"))
        assertEquals("http://127.0.0.1:49152/avt.xml", resolveUrl(info.locationUrl, "/avt.xml"))
    }

    @Test
    fun deviceWithoutUdnFallsBackToTheUsnUuid() {
        val noUdn = description.replace("<UDN>uuid:1234</UDN>", "")
        // With no UDN element, the part of the USN before the double colon becomes the UDN.
        assertEquals("uuid:abc", parseXmlContent("http://127.0.0.1/d.xml", noUdn, "uuid:abc::urn:x").udn)
    }

    @Test
    fun scpdGivesActionsAndSpeedsAndRejectsMalformedSpeedLists() {
        val scpd = """
            <scpd><actionList>
              <action><name>Play</name></action><action><name>SetAVTransportURI</name></action>
            </actionList><serviceStateTable>
              <stateVariable><name>TransportPlaySpeed</name>
                <allowedValueList><allowedValue>1</allowedValue><allowedValue>2</allowedValue></allowedValueList>
              </stateVariable>
            </serviceStateTable></scpd>
        """.trimIndent()
        val caps = parseScpdServiceCapabilities(scpd)!!
        assertEquals(setOf("Play", "SetAVTransportURI"), caps.actions)
        assertEquals(setOf("1", "2"), caps.playbackSpeeds)
        // Once the action list is known, any action missing from it, such as Seek, is Unsupported
        // rather than Unknown.
        val transport = AVTransport(supportedActions = caps.actions)
        assertEquals(ActionSupport.Unsupported, transport.actionSupport(AvTransportAction.Seek))
        // A child element inside an allowed value makes the whole SCPD parse give null, not a
        // partial result.
        assertNull(parseScpdServiceCapabilities(scpd.replace("<allowedValue>2</allowedValue>", "<allowedValue>2<x/></allowedValue>")))
    }
}
