package app.mivavex;

import android.graphics.Color;

import support.core.graphics.ColorMath;

import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Traitement analytique des couleurs
 *
 * Cette classe a une variable : colorCount : le nombre de couleurs par défaut est de 3 couleurs
 */
public class AmbiRenderer implements Effect.TwinkleType
{

    public int frameCount = 64;
    /**
     * This is 32 with frameCount 64. It is computed once at construction, so a later change to
     * frameCount doesn't move it.
     */
    public int frameInterval = frameCount / 2;//intervalle de changement de couleur
    public int frameCounter = 0;//compteur de rafraichissement
    public int length = 255;//longueur du traitement des couleurs
    public int colorCount = 3;//nombre de couleurs
    public int phase = 0;
    public Timer timer;

    public boolean start()
    {
        boolean status;

        try
        {
            timer.schedule(new RenderTask(), 0, 1000 / frameCount);
            status = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    public boolean stop()
    {
        boolean status;

        try
        {
            timer.cancel();
            timer.purge();
            timer = null;
            status = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = false;
        }

        return status;
    }


    /**
     * Tâche de remplissage automatique des couleurs
     */
    public class RenderTask extends TimerTask
    {

        public int[] rgb = new int[3];
        public float[] hsv = new float[3];
        public int level;
        /**
         * Sized from colorCount when the task is created. colorCount must not grow afterwards,
         * since run() reads colors up to index colorCount - 1.
         */
        public int[] colors = new int[colorCount];
        public Random random = new Random();
        public boolean forward = false;

        /**
         * Writes one blended RGB triple per LED into pixelColors at offset 3 * led, and reads
         * previousColors at the same offset. Both arrays need at least 3 * ledCount entries.
         */
        @Override
        public void run()
        {
            //index dans les tableaux de couleurs
            int pixelIndex = 0;
            //截取值
            int step = length / colorCount;
            //遍历所有LED
            for (int led = 0; led < LedSettings.ledCount; led++)
            {
                //向前跑 || 向后跑
                if(forward ) {
                    // Spreads the strip over 0..length before the phase shift: with 82 LEDs, LED
                    // 41 gives 255 * 41 / 82 = 127. ledCount must not be 0.
                    level = length * led / LedSettings.ledCount - phase;
                }
                else{
                    level = length * led / LedSettings.ledCount + phase;
                }
                //Utilisation de l'opération binaire pour limiter la couleur à 256 valeurs
                level &= 0xff;
                // With step 85 the bands are 0..84, 85..169 and 170..254, one per entry of colors.
                // After & 0xff a negative level wraps, so -3 becomes 253. A level of 255 matches
                // no band, and rgb keeps the previous LED's colour.
                for (int l = 0; l < colorCount; l++)
                {
                    if (level < step * (l + 1))
                    {
                        if (step * (l + 1) > step)
                        {
                            level -= step * (l + 1) - step;
                        }

                        // Couleurs cibles
                        rgb[0] = Color.red(colors[l]);
                        rgb[1] = Color.green(colors[l]);
                        rgb[2] = Color.blue(colors[l]);
                        break;
                    }
                }

                // Coloration supplémentaire（0.06f：Blend Factor: entre 0-1)
                // Couleur précédente
                int prev = Color.argb(255,
                        LedFrameEncoder.previousColors[pixelIndex],
                        LedFrameEncoder.previousColors[pixelIndex + 1],
                        LedFrameEncoder.previousColors[pixelIndex + 2]);
                // Couleur cible
                int target = Color.argb(255, rgb[0], rgb[1], rgb[2]);
                // Couleurs intermédiaires
                int color = ColorMath.blend(prev, target, 0.06f);
                // Obtenir une valeur de couleur significative
                color = ColorMath.multiply(color, Color.WHITE);

                // Injecter des données de couleur dans la table des couleurs
                LedFrameEncoder.pixelColors[pixelIndex] = Color.red(color);
                LedFrameEncoder.pixelColors[pixelIndex + 1] = Color.green(color);
                LedFrameEncoder.pixelColors[pixelIndex + 2] = Color.blue(color);

                //Enregistrement de l'offset actuelle
                pixelIndex += 3;
            }

            //Si l'allumage est complète，remettre a zéro
            if(phase >= length){
                phase = 0;
            }

            //La phase a atteint la moitié de la longueur
            if(phase >= length /2){
                //Inverser le sens
                if(forward){
                    forward= false;
                }
                else {
                    forward = true;
                }
            }

            // Augmenter le compte ou changer une couleur
            if (frameCounter >= frameInterval)
            {
                // Changer la couleur aléatoirement
                int colorIndex = Math.max(1, random.nextInt(colorCount));

                // colorIndex is 1 or 2, because a draw of 0 maps to 1, so colors[0] is never replaced
                // here. Hue runs 0..297 in steps of 3, with full saturation and value.
                hsv[0] = random.nextInt(100) * 3.0f;
                hsv[1] = 1;
                hsv[2]= 1;

                colors[colorIndex] = Color.HSVToColor(hsv);
                frameCounter = 0;
            }
            else
            {
                // A colour changes once every frameInterval + 1 runs, which is 33 with the
                // defaults.
                frameCounter++;
            }
        }
    }
}
