package quararix.util.animatedgif;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

/**
 * 动图生成工具
 */
public class AnimatedGifUtil 
{
    /**
     * 生成动图
     * @param out 输出流
     * @param bufferedImages 图片
     * @param delay 播放一帧图片的时间，单位秒
     */
    public static void generateAnimatedGif(OutputStream out, BufferedImage[] bufferedImages, int delay) 
    {
        // Passing 0 as the repeat count makes the GIF loop forever.
        generateAnimatedGif(out, bufferedImages, delay, 0);
    }
    /**
     * 生成动图
     * @param out 输出流
     * @param bufferedImages 图片
     * @param delay 播放一帧图片的时间，单位秒
     * @param repeatTimes 是否循环播放,0表示循环，非0表示重复次数
     */
    public static void generateAnimatedGif(OutputStream out, BufferedImage[] bufferedImages, int delay, int repeatTimes) 
    {
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(out);
        // The encoder takes milliseconds, so a delay of 2 seconds becomes 2000.
        encoder.setDelay(delay * 1000);	// 秒转换为毫秒
        encoder.setRepeat(repeatTimes);
        // An empty array still produces a finished GIF stream with no frames.
        for (int i = 0; i < bufferedImages.length; i++) 
        {
            encoder.addFrame(bufferedImages[i]);
        }
        // 结束
        encoder.finish();
    }
}
