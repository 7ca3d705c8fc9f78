/*
 * Runs the app for about 15 s as a demonstration rather than a check: nothing is asserted. The
 * output is the console lines and the rendered image.
 */
package com.garbevan.hitsfm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.RadioServer;

/**
 * O início do app: a estação substituta no ar na porta 8040 e a MainActivity aberta no
 * Robolectric, que faz as vezes do telefone. Toca o botão de play, entrega o pedido ao
 * RadioService, roda uns 15 s, mostra cada texto da linha da música e grava target/tela.png.
 * Rodar com: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void rodar() throws Exception {
        File musicas = new File("target/radio");
        musicas.mkdirs();
        // Estacao is used outside a rule here, so after() never runs: the files stay in
        // target/radio, the station is stopped by hand at the end, and RadioService.isPlaying is
        // not reset.
        RadioServer estacao =
                new Estacao().noAr(musicas, 6, "Abertura", "Segunda Faixa", "Terceira Faixa");
        AtomicLong audio = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((faixa, dados, formato) -> audio.addAndGet(dados.length));

        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
        TextView musica = tela.get().findViewById(R.id.txtMusica);
        tela.get().findViewById(R.id.btnPlay).performClick();
        // O Robolectric só anota o startForegroundService: o serviço é criado aqui, como no telefone
        Intent play = shadowOf(tela.get().getApplication()).getNextStartedService();
        ServiceController<RadioService> servico =
                Robolectric.buildService(RadioService.class, play).create().startCommand(0, 1);

        String ultimo = null;
        long fim = System.currentTimeMillis() + 15_000;
        // Each round advances the looper clock 50 ms and sleeps 20 ms. Printing only on change
        // gives one line per distinct text, and with 6 s tracks the 15 s loop spans more than two
        // tracks.
        while (System.currentTimeMillis() < fim) {
            shadowOf(tela.get().getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
            String texto = musica.getText().toString();
            if (!texto.equals(ultimo)) {
                System.out.println("txtMusica: " + texto);
                ultimo = texto;
            }
        }
        System.out.println("RadioService.isPlaying: " + RadioService.isPlaying
                + ", ouvintes: " + estacao.ouvintes() + ", bytes de áudio tocados: " + audio.get());

        View decor = tela.get().getWindow().getDecorView();
        // Uses the decor view's laid-out size; GraphicsMode NATIVE on the class is what lets draw
        // produce real pixels.
        Bitmap imagem = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(imagem));
        try (FileOutputStream png = new FileOutputStream("target/tela.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            imagem.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Tela gravada em target/tela.png");

        tela.destroy();
        servico.destroy();
        estacao.stop();
    }
}
