/*
 * Plays one live audio stream in the background as a foreground service, driven by intents whose
 * action is PLAY, PAUSE or STOP, sent by MainActivity or by the notification's buttons. A single
 * ExoPlayer is built and prepared in onCreate, and a listener re-prepares it three seconds after
 * it goes idle or fails. The static isPlaying flag is shared with MainActivity, which reads it to
 * restore its button, and with the reconnect step, which uses it to decide whether to resume. The
 * notification shows the song title last stored in MainActivity.musicaAtual.
 */
package com.garbevan.hitsfm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public class RadioService extends Service {

    public static final String ACTION_PLAY = "PLAY";
    public static final String ACTION_PAUSE = "PAUSE";
    /**
     * These action strings are compared with Intent.getAction in onStartCommand, and the
     * notification's PendingIntents carry the same values.
     */
    public static final String ACTION_STOP = "STOP";

    private ExoPlayer player;

    // 🔴 VARIÁVEL DE ESTADO
    public static boolean isPlaying = false;

    @Override
    public void onCreate() {
        super.onCreate();

        player = new ExoPlayer.Builder(this).build();

        // The player is prepared here but stays silent until a PLAY intent calls play().
        MediaItem mediaItem = MediaItem.fromUri("http://radio.example:8040/;");
        player.setMediaItem(mediaItem);
        player.prepare();

        // 🔴 LISTENER DE ERROS (AUTO RECONNECT)
        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int state) {
                // The player goes idle once preparation fails or is stopped, and it must be
                // prepared again before it can play.
                if (state == Player.STATE_IDLE) {
                    tentarReconectar();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                tentarReconectar();
            }
        });

        // The channel is created before any start command, so it exists when the first
        // startForeground call uses the channel id "radio_channel".
        criarCanalNotificacao();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips every action but still reaches the notification below.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                player.play();
                isPlaying = true; // 🔴 ATUALIZA ESTADO
            }

            else if (ACTION_PAUSE.equals(action)) {
                player.pause();
                isPlaying = false; // 🔴 ATUALIZA ESTADO
            }

            else if (ACTION_STOP.equals(action)) {
                // STOP ends the service, and playback with it, since onDestroy releases the
                // player.
                stopForeground(true);
                stopSelf();
            }
        }

        // This runs after every start command, so each PLAY or PAUSE refreshes the song text shown
        // under notification id 1.
        Notification notification = criarNotificacao();
        startForeground(1, notification);

        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY; // 🔴 IMPEDE RESTART AUTOMÁTICO
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification criarNotificacao() {

        Intent abrirApp = new Intent(this, MainActivity.class);
        PendingIntent pendingActivity = PendingIntent.getActivity(
                this, 0, abrirApp, PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent(this, RadioService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        // Each button gets its own request code (1, 2, 3), and each PendingIntent starts this same
        // service with a different action.
        PendingIntent pPause = PendingIntent.getService(
                this, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent playIntent = new Intent(this, RadioService.class);
        playIntent.setAction(ACTION_PLAY);
        PendingIntent pPlay = PendingIntent.getService(
                this, 2, playIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, RadioService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent pStop = PendingIntent.getService(
                this, 3, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        // The channel id must match the one created in criarCanalNotificacao.
        return new NotificationCompat.Builder(this, "radio_channel")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Radio Exemplo")
                .setContentText("🎵 " + MainActivity.musicaAtual)
                .setContentIntent(pendingActivity)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(android.R.drawable.ic_media_pause, "PAUSAR", pPause)
                .addAction(android.R.drawable.ic_media_play, "TOCAR", pPlay)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "FECHAR", pStop)
                .build();
    }

    private void criarCanalNotificacao() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    "radio_channel",
                    "Radio Exemplo",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel.setDescription("Rádio ao vivo");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            // Passing null removes the channel's sound; this and the disabled vibration keep title
            // refreshes from alerting the user.
            channel.setSound(null, null);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);
        // Clearing the flag makes MainActivity show the play button the next time it is created.
        isPlaying = false; // 🔴 ATUALIZA ESTADO

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    // 🔴 FUNÇÃO DE AUTO RECONNECT
    private void tentarReconectar() {
        new Handler(getMainLooper()).postDelayed(() -> {
            try {
                // The delayed task can run after onDestroy has released the player and set it to
                // null, so this check avoids using it after release.
                if (player != null) {
                    player.prepare();
                    // Só volta a tocar se o usuário não pausou
                    if (isPlaying) {
                        player.play();
                    }
                }
            } catch (Exception ignored) {}
        }, 3000); // tenta reconectar após 3 segundos
    }
}
