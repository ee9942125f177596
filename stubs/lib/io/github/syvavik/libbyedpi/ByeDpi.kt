/*
 * Stand-in for the ByeDpi wrapper around the native byedpi proxy (not served). It runs a real
 * SOCKS5 proxy (no authentication, CONNECT only) on the -i address and -p port of its config;
 * the desync options are taken and not applied. state is Running while it serves.
 */
package io.github.syvavik.libbyedpi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object ByeDpi {
    sealed class State {
        object Stopped : State()
        object Running : State()
    }

    private val mutableState = MutableStateFlow<State>(State.Stopped)
    val state: StateFlow<State> = mutableState
    private var server: ServerSocket? = null
    private var loaded = false

    /** The native library would come from this folder; the stand-in has none to load. */
    fun load(nativeLibraryDir: String?) {
        loaded = true
    }

    fun assertReady() {
        check(loaded) { "byedpi is not loaded" }
    }

    suspend fun start(config: ByeDpiConfig) = withContext(Dispatchers.IO) {
        assertReady()
        val args = config.args
        val host = args.getOrNull(args.indexOf("-i") + 1) ?: "0.0.0.0"
        val port = args.getOrNull(args.indexOf("-p") + 1)?.toInt() ?: 1080
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getByName(host), port))
        synchronized(this@ByeDpi) {
            server?.close()
            server = socket
        }
        mutableState.value = State.Running
        thread(isDaemon = true, name = "byedpi") {
            try {
                while (true) {
                    val client = socket.accept()
                    thread(isDaemon = true, name = "byedpi-client") { serve(client) }
                }
            } catch (closed: Exception) {
                // The server socket was closed by stop, or failed.
            } finally {
                synchronized(this@ByeDpi) {
                    if (server === socket) {
                        server = null
                        mutableState.value = State.Stopped
                    }
                }
            }
        }
        Unit
    }

    suspend fun stop() = withContext(Dispatchers.IO) {
        synchronized(this@ByeDpi) {
            server?.close()
            server = null
            mutableState.value = State.Stopped
        }
    }

    private fun serve(client: Socket) {
        client.use {
            client.soTimeout = 15000
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            // Greeting: version 5 and the offered methods; "no authentication" is chosen.
            if (input.readUnsignedByte() != 5) return
            input.readFully(ByteArray(input.readUnsignedByte()))
            output.write(byteArrayOf(5, 0))
            // Request: version, command, reserved, address type, address, port.
            val version = input.readUnsignedByte()
            val command = input.readUnsignedByte()
            input.readUnsignedByte()
            val address = when (input.readUnsignedByte()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) })
                3 -> InetAddress.getByName(String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII))
                else -> null
            }
            val port = input.readUnsignedShort()
            if (version != 5 || command != 1 || address == null) {
                output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
                return
            }
            val target = try {
                Socket().apply { connect(InetSocketAddress(address, port), 5000) }
            } catch (error: Exception) {
                output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
                return
            }
            target.use {
                output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                val upstream = thread(isDaemon = true, name = "byedpi-up") {
                    copy(input, target.getOutputStream())
                    target.close()
                }
                copy(target.getInputStream(), output)
                upstream.join(1000)
            }
        }
    }

    private fun copy(from: InputStream, to: OutputStream) {
        try {
            from.copyTo(to)
            to.flush()
        } catch (closed: Exception) {
            // Either side closed the connection.
        }
    }
}
