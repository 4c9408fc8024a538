package com.garlenex.player.p2p

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.FileDataSource
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class P2pDataSourceWiringTest {
    private val upstream = DataSource.Factory { FileDataSource() }

    @After
    fun reset() {
        P2pManager.enabled = false
        P2pManager.shutdown()
    }

    @Test
    fun sourcesStayOnTheOriginUnlessP2pCanServeThem() {
        // No piece id, or P2P switched off: the origin factory is used as it is.
        assertSame(upstream, P2pDataSourceWiring.wrap("https://cdn.test/v/a.m3u8", upstream, piece = null))
        assertSame(upstream, P2pDataSourceWiring.wrap("https://cdn.test/v/a.m3u8", upstream, piece = "ep1"))
        // Switched on (no native engine here, so channels are the stub): HLS and files both get the
        // P2P chain, wrapped so a failed open falls back to the origin.
        P2pManager.enabled = true
        assertTrue(P2pDataSourceWiring.wrap("https://cdn.test/v/a.m3u8?t=1", upstream, piece = "ep1") is P2pSafeDataSourceFactory)
        assertTrue(P2pDataSourceWiring.wrap("https://cdn.test/v/a.mp4", upstream, piece = "ep1") is P2pSafeDataSourceFactory)
    }
}
