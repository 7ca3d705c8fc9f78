/*
 * Serves as a JUnit rule that writes short WAV tone files into its temporary folder, starts a
 * RadioServer on port 8040 over them, and stops that server after each test. Tests call noAr
 * before opening the screen or the service, then poll with esperar. esperar drives Robolectric's
 * main looper while the station's and player's own threads run in real time.
 */
package com.garbevan.hitsfm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;

import stubs.RadioServer;

/**
 * Põe a estação substituta no ar, em radio.example:8040, com faixas WAV curtas numa pasta
 * temporária. No fim do teste a tira do ar e limpa RadioService.isPlaying.
 */
final class Estacao extends TemporaryFolder {

    /**
     * Holds only the last station started, so after() stops that one; a test that calls noAr twice
     * must stop the first station itself.
     */
    private RadioServer estacao;

    @Override
    protected void after() {
        // Stays null when the test never called noAr.
        if (estacao != null) {
            estacao.stop();
        }
        // Reset here because isPlaying is static and tests set it; left true, the next test's
        // screen would open in the playing state.
        RadioService.isPlaying = false;
        super.after();
    }

    /** Grava uma faixa por título (um tom de 8 kHz, mono, 16 bits) e inicia a estação. */
    RadioServer noAr(File pasta, int segundos, String... titulos) throws IOException {
        for (int i = 0; i < titulos.length; i++) {
            // The rate is 8000 samples a second, so 10 s gives 80000 samples, a 160000-byte data
            // chunk and a 160044-byte file.
            int amostras = 8000 * segundos;
            ByteBuffer wav = ByteBuffer.allocate(44 + 2 * amostras).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * amostras)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * amostras);
            for (int n = 0; n < amostras; n++) {
                // The tone is 220·(i+2) Hz, so the first title gets 440 Hz, the second 660 Hz, the
                // third 880 Hz; an amplitude of 8000 keeps every sample well inside a short.
                wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 220 * (i + 2) * n / 8000)));
            }
            // The station sorts files by name and strips ".wav", so the title it reports is
            // exactly the string given here.
            Files.write(new File(pasta, titulos[i] + ".wav").toPath(), wav.array());
        }
        estacao = new RadioServer(pasta, 8040);
        estacao.start();
        return estacao;
    }

    /** Avança o looper principal, e o relógio do Robolectric, até a condição valer. */
    static void esperar(BooleanSupplier condicao, long limiteMs) throws InterruptedException {
        long limite = System.currentTimeMillis() + limiteMs;
        while (!condicao.getAsBoolean()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < limite);
            // Each round moves the simulated clock 50 ms but sleeps only 20 ms, so delayed
            // main-thread tasks run ahead of wall time while network threads get real time; the
            // deadline itself is on the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
