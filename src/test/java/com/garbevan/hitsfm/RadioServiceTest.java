/*
 * Drives RadioService under Robolectric against the WAV station on port 8040. It checks that play
 * reaches the station and feeds audio to the shadowed AudioTrack, and that the foreground
 * notification carries the title and three actions. It also checks that after a connection failure
 * the service reconnects about 3 s later, without resuming if the user had paused. Each test
 * starts the service directly through iniciar and reads its private ExoPlayer by reflection.
 */
package com.garbevan.hitsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPendingIntent;

import stubs.RadioServer;

/** O serviço: o play e o pause tocando a estação, a notificação, a reconexão e o fim. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    @Rule
    public Estacao radio = new Estacao();

    /**
     * Calls create() and then startCommand with start id 1; later commands use ids 2 and up, as
     * repeated start requests would.
     */
    private static ServiceController<RadioService> iniciar(String acao) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioService.class);
        return Robolectric.buildService(RadioService.class, intent.setAction(acao))
                .create().startCommand(0, 1);
    }

    private static ExoPlayer player(RadioService servico) throws ReflectiveOperationException {
        // Depends on the private field being named player and holding an ExoPlayer; a rename
        // breaks these tests with NoSuchFieldException.
        Field campo = RadioService.class.getDeclaredField("player");
        campo.setAccessible(true);
        return (ExoPlayer) campo.get(servico);
    }

    @Test
    public void playTocaAEstacaoEPauseParaOPlayer() throws Exception {
        RadioServer estacao = radio.noAr(radio.getRoot(), 30, "Primeira Faixa");
        AtomicInteger pcm = new AtomicInteger();
        // Counts PCM bytes written to Robolectric's AudioTrack, which proves decoded audio left
        // the player, not only that it connected.
        ShadowAudioTrack.addAudioDataListener((faixa, dados, formato) -> pcm.addAndGet(dados.length));

        MainActivity.musicaAtual = "Primeira Faixa"; // o que a tela leu do 7.html
        ServiceController<RadioService> controle = iniciar(RadioService.ACTION_PLAY);
        ExoPlayer player = player(controle.get());
        // 16000 bytes is one second of the station's stream: 8000 samples × 2 bytes.
        Estacao.esperar(() -> player.isPlaying() && pcm.get() > 16000, 20_000);
        assertEquals(1, estacao.ouvintes());
        assertTrue(RadioService.isPlaying);

        Notification notificacao = shadowOf(controle.get()).getLastForegroundNotification();
        assertEquals("Radio Exemplo", notificacao.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("🎵 Primeira Faixa",
                notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("PAUSAR", notificacao.actions[0].title);
        assertEquals("TOCAR", notificacao.actions[1].title);
        assertEquals("FECHAR", notificacao.actions[2].title);

        Intent pause = new Intent(controle.get(), RadioService.class);
        controle.withIntent(pause.setAction(RadioService.ACTION_PAUSE)).startCommand(0, 2);
        assertFalse(RadioService.isPlaying);
        assertFalse(player.getPlayWhenReady());

        controle.destroy();
        // The station removes a listener only once a write to it fails, so the count drops shortly
        // after the player is released, not at once.
        Estacao.esperar(() -> estacao.ouvintes() == 0, 5_000);
    }

    @Test
    public void acoesDaNotificacaoChegamAoServico() {
        // No station is started, so the player cannot connect, yet the notification and its
        // actions must already exist.
        ServiceController<RadioService> controle = iniciar(RadioService.ACTION_PLAY);
        RadioService servico = controle.get();
        Notification notificacao = shadowOf(servico).getLastForegroundNotification();

        assertNotNull(servico.getSystemService(NotificationManager.class)
                .getNotificationChannel("radio_channel"));
        ShadowPendingIntent abrir = shadowOf(notificacao.contentIntent);
        assertTrue(abrir.isActivityIntent());
        assertEquals(MainActivity.class.getName(),
                abrir.getSavedIntent().getComponent().getClassName());

        String[] acoes = new String[3];
        // The actions are sent in the order pause, play, close, each with a new start id, and
        // state carries over: after close isPlaying stays true while the service has called
        // stopSelf.
        for (int i = 0; i < 3; i++) {
            ShadowPendingIntent acao = shadowOf(notificacao.actions[i].actionIntent);
            assertTrue(acao.isServiceIntent());
            controle.withIntent(acao.getSavedIntent()).startCommand(0, i + 2);
            acoes[i] = RadioService.isPlaying + "," + shadowOf(servico).isStoppedBySelf();
        }
        assertEquals("false,false", acoes[0]);
        assertEquals("true,false", acoes[1]);
        assertEquals("true,true", acoes[2]);
        controle.destroy();
    }

    @Test
    public void reconectaTresSegundosDepoisDaQueda() throws Exception {
        RadioServer estacao = radio.noAr(radio.getRoot(), 30, "Primeira Faixa");
        ServiceController<RadioService> controle = iniciar(RadioService.ACTION_PLAY);
        Estacao.esperar(() -> estacao.ouvintes() == 1, 10_000);

        ExoPlayer player = player(controle.get());
        estacao.stop();
        // O ExoPlayer tenta sozinho algumas vezes antes de desistir com erro
        Estacao.esperar(() -> player.getPlayerError() != null, 30_000);

        RadioServer deVolta = radio.noAr(radio.getRoot(), 30, "Primeira Faixa");
        // 2900 ms of looper time is just short of the 3 s delay, so no reconnection may have
        // started; the real second of sleep gives a too-early connection time to show up before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        Thread.sleep(1000);
        assertEquals(0, deVolta.ouvintes());
        Estacao.esperar(() -> deVolta.ouvintes() == 1, 10_000);
        controle.destroy();
    }

    @Test
    public void pausadoReconectaSemVoltarATocar() throws Exception {
        ServiceController<RadioService> controle = iniciar(RadioService.ACTION_PLAY);
        ExoPlayer player = player(controle.get());
        Intent pause = new Intent(controle.get(), RadioService.class);
        controle.withIntent(pause.setAction(RadioService.ACTION_PAUSE)).startCommand(0, 2);
        // Sem estação no ar: a conexão falha com o usuário em pausa
        Estacao.esperar(() -> player.getPlayerError() != null, 30_000);

        RadioServer deVolta = radio.noAr(radio.getRoot(), 30, "Primeira Faixa");
        // The reconnection happens even while paused, and the player must keep playWhenReady
        // false.
        Estacao.esperar(() -> deVolta.ouvintes() == 1, 10_000);
        assertFalse(player.getPlayWhenReady());
        assertFalse(RadioService.isPlaying);
        controle.destroy();
    }
}
