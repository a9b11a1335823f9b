import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class hm35g723 extends hm35player
{
  public boolean codecInitialized = false;
  public int lastReportedPosition = -1;
  public boolean extendedControls = false;
  public boolean autoStart = true;
  public boolean playRequested = false;
  public boolean singlePassOption = false;
  public int loopCountOption = 1;
  public boolean pauseControl = false;
  public boolean fullyBuffered = true;
  public boolean dataComplete = false;
  public boolean skipping = false;
  public int skipRemaining;
  public boolean prebufferEnabled = true;
  public int bufferCapacity;
  public int startThreshold;
  public int totalLength;
  public int streamLength;
  public hm35inputstream dataBuffer;
  public boolean blockingFill = true;
  public int fillTimeout;
  public byte rateMode;
  public int initialChunk;
  public boolean passFinished = false;
  public boolean blinkOn = false;
  public hm35inputstream playerStream;
  public Object audioLine;
  public long loopDuration;
  public int prebufferSize = 24000;
  public Thread decoderThread;
  public Thread controlThread;
  public int decoderState;
  public int controlState;
  public boolean lineActive;
  public boolean decoderRunning;
  public boolean controlRunning;
  public static final int[] EVENT_ERROR = {-23};
  public static final int[] EVENT_DECODE_DONE = {-22};
  public static final int[] EVENT_END = {-24};
  public static final int[] EVENT_PASS = {-25};
  public static final int[] EVENT_TIMEOUT = {-7};
  public int streamSize;
  public boolean rewindable;
  public int loopCount;
  public boolean singlePass;
  public DataInputStream input;
  public hm35g723 decoder;
  public int startTimeout = 2000;
  public int readCallLimit = 2;
  public int readCalls;
  public int[] state = new int[1];
  public int inputPosition;
  public int bytesPerPass;
  public int totalBytes;
  public int passesRemaining;
  public boolean decodeDoneReported;
  // ring buffer of decoded output
  public byte[] ringBuffer = new byte[80000];
  public byte[] frameBuffer;
  public int samplesPerFrame;
  public int framesPerBlock;
  public int frameSize;
  public int readIndex;
  public int writeIndex;
  public int bufferedBytes;
  public int playedBytes;
  public int passCount;
  public boolean prebuffering;
  public final float[] outputSamples = new float[240];
  public final float[] subframeLpc = new float[40];
  public final float[] adaptiveExcitation = new float[60];
  public final float[] decodedLsp = new float[10];
  public int[] pitchLags = new int[4];
  public float[] pitchGains = new float[4];
  public float[] pitchScales = new float[4];
  public final int[] frameError = new int[1];
  public final int[] frameFlag = new int[1];
  public final float[] synthesisMemory = new float[250];
  public final float[] postFilterInput = new float[250];
  public final float[] postFilterOutput = new float[250];
  public final int[] occupiedPositions = new int[60];
  public final int[] bitPosition = new int[1];
  public final int[] frameBits = new int[360];
  public final float[] repetitionBuffer = new float[60];
  public float[] pitchHistory = new float[67];
  public final float[] sumPolynomial = new float[6];
  public final float[] differencePolynomial = new float[6];
  public final float[] lpcWork = new float[10];
  public static final int[][] LSP_SPLITS = {};
  public long[][] positionLimits = {};
  public short[][] positionBits = {};
  public short[] gridSpacing = {};
  public short[][] pulseCounts = {};
  public int[][] positionDivisors = {};
  public short[] indexBits = {};
  public int badFrame;
  public int lspIndex;
  public int[] frameLags = new int[2];
  public int[] lagDeltas = new int[4];
  public int[] adaptiveGainIndex = new int[4];
  public int[] fixedGainIndex = new int[8];
  public int[] gridOffsets = new int[8];
  public int[] pitchRepeat = new int[8];
  public int[] pulseSigns = new int[8];
  public long[] pulseIndices = new long[8];
  public int rateIndex;
  public boolean postFilterEnabled;
  public int erasureCount;
  public float erasureGain;
  public float reflectionMemory;
  public float gainMemory;
  public float[] previousLsp = new float[10];
  public float[] excitationHistory = new float[1105];
  public float[] synthesisState = new float[10];
  public float[] postFilterInputState = new float[10];
  public float[] postFilterOutputState = new float[10];
  public int frameSlot;
  public int frameCounter;
  public int[] frameSizes = new int[4];
  public static final float[] LSP_MEAN = new float[10];
  public static final float[] LSP_TABLE1 = new float[768];
  public static final float[] LSP_TABLE2 = new float[768];
  public static final float[] LSP_TABLE3 = new float[1024];
  public static final float[][] LSP_TABLES = {hm35g723.LSP_TABLE1, hm35g723.LSP_TABLE2, hm35g723.LSP_TABLE3};
  public static final float[] GAIN_TABLE_LOW = new float[1700];
  public static final float[] GAIN_TABLE_HIGH = new float[3400];
  public static final float[][] GAIN_TABLES = {hm35g723.GAIN_TABLE_LOW, hm35g723.GAIN_TABLE_HIGH};
  public static final float[] FIXED_GAINS = new float[24];
  public static final float[] COSINE_TABLE = new float[512];
  public static final int[] COMBINATIONS_15 = new int[60];
  public static final int[] COMBINATIONS_30 = new int[180];
  public static final int[] COMBINATIONS_60 = new int[480];
  public static final int[] COMBINATIONS_52 = new int[260];
  public static String tableData = "";
  public int currentFrameSize;
  public int fadeInSteps = 9;

  static
  {
    // tables are packed as pairs of bytes offset by 64
    byte[] raw = new byte[7738];
    int[] values = new int[3869];
    hm35g723.tableData.getBytes(0, 7738, raw, 0);
    for (int i = 0; i < 3869; i++)
    {
      values[i] = (short) (((0xff & raw[2 * i] - 64) << 8) + (raw[2 * i + 1] - 64 & 0xff));
    }
    int index = 0;
    float[] gains = new float[6];
    for (int i = 0; i < 10; i++)
    {
      LSP_MEAN[i] = values[index++] * 0.0078125F;
    }
    for (int i = 0; i < 768; i++)
    {
      LSP_TABLE1[i] = values[index++] * 0.0078125F;
    }
    for (int i = 0; i < 768; i++)
    {
      LSP_TABLE2[i] = values[index++] * 0.0078125F;
    }
    for (int i = 0; i < 1024; i++)
    {
      LSP_TABLE3[i] = values[index++] * 0.0078125F;
    }
    for (int t = 0; t < 2; t++)
    {
      float[] table = t == 0 ? GAIN_TABLE_LOW : GAIN_TABLE_HIGH;
      for (int row = 0; row < table.length / 20; row++)
      {
        for (int k = 0; k < 5; k++)
        {
          float gain = values[index++] * 6.1035156e-05F;
          table[row * 20 + k] = gain;
          gains[k + 1] = gain;
          table[row * 20 + k + 5] = -gains[k + 1] * gains[k + 1];
        }
        table[row * 20 + 10] = -gains[1] * gains[2];
        table[row * 20 + 11] = -gains[1] * gains[3];
        table[row * 20 + 12] = -gains[2] * gains[3];
        table[row * 20 + 13] = -gains[1] * gains[4];
        table[row * 20 + 14] = -gains[2] * gains[4];
        table[row * 20 + 15] = -gains[3] * gains[4];
        table[row * 20 + 16] = -gains[1] * gains[5];
        table[row * 20 + 17] = -gains[2] * gains[5];
        table[row * 20 + 18] = -gains[3] * gains[5];
        table[row * 20 + 19] = -gains[4] * gains[5];
      }
    }
    for (int i = 0; i < 24; i++)
    {
      FIXED_GAINS[i] = values[index++];
    }
    for (int i = 0; i < 512; i++)
    {
      COSINE_TABLE[i] = (float) Math.cos(6.283185307179586 * (i / 512.0));
    }
    COSINE_TABLE[128] = 0.0F;
    COSINE_TABLE[384] = 0.0F;
    buildCombinationTable(COMBINATIONS_15, 15, 4);
    buildCombinationTable(COMBINATIONS_30, 30, 6);
    buildCombinationTable(COMBINATIONS_60, 60, 8);
    buildCombinationTable(COMBINATIONS_52, 52, 5);
  }

  private final Object openLine(InputStream stream)
  {
    Object line = super.createLine(stream, (byte) 2, (byte) 1, (byte) 1, 8000.0F, 8, 1, 1, 8000.0F, true);
    super.startLine(line);
    return line;
  }

  public final void selectRateIndex(int index)
  {
    currentFrameSize = frameSizes[index];
  }

  public final int getBlockFrames()
  {
    return 30;
  }

  public final int getFrameLength()
  {
    return 240;
  }

  public final int getCurrentRate()
  {
    return currentFrameSize;
  }

  private static void buildCombinationTable(int[] table, int n, int k)
  {
    for (int i = 0; i < n; i++)
    {
      table[n * (k - 1) + i] = 1;
    }
    for (int row = k - 2; row >= 0; row--)
    {
      for (int col = 0; col < n; col++)
      {
        int sum = 0;
        for (int j = col + 1; j < n; j++)
        {
          sum += table[n * (row + 1) + j];
        }
        table[n * row + col] = sum;
      }
    }
  }

  private final void lspToLpc()
  {
    float[] p = this.sumPolynomial;
    float[] q = this.differencePolynomial;
    float[] lsp = this.lpcWork;
    for (int i = 0; i < 10; i++)
    {
      int index = (int) lsp[i];
      float c0 = COSINE_TABLE[index];
      float c1 = COSINE_TABLE[index + 1];
      lsp[i] = ((lsp[i] - index) * c1 + (index + 1 - lsp[i]) * c0) * -2.0F;
    }
    p[0] = 1.0F;
    p[1] = lsp[0] + lsp[2];
    p[2] = 2.0F + lsp[0] * lsp[2];
    q[0] = 1.0F;
    q[1] = lsp[1] + lsp[3];
    q[2] = 2.0F + lsp[1] * lsp[3];
    for (int i = 2; i < 5; i++)
    {
      p[i + 1] = lsp[2 * i] * p[i] + 2.0F * p[i - 1];
      q[i + 1] = lsp[2 * i + 1] * q[i] + 2.0F * q[i - 1];
      for (int j = i; j >= 2; j--)
      {
        p[j] += lsp[2 * i] * p[j - 1] + p[j - 2];
        q[j] += lsp[2 * i + 1] * q[j - 1] + q[j - 2];
      }
      p[1] += lsp[2 * i];
      q[1] += lsp[2 * i + 1];
    }
    for (int i = 0; i < 5; i++)
    {
      lsp[i] = -(p[i] + p[i + 1] - q[i] + q[i + 1]) * 0.5F;
      lsp[9 - i] = -(p[i] + p[i + 1] + q[i] - q[i + 1]) * 0.5F;
    }
  }

  private final void interpolateLsp(float[] lpc, float[] current, float[] previous)
  {
    for (int i = 0; i < 4; i++)
    {
      float weight = (3 - i) * 0.25F;
      float currentWeight = 1.0F - weight;
      for (int j = 0; j < 10; j++)
      {
        lpcWork[j] = weight * previous[j] + currentWeight * current[j];
      }
      lspToLpc();
      System.arraycopy(lpcWork, 0, lpc, 10 * i, 10);
    }
    System.arraycopy(current, 0, previous, 0, 10);
  }

  private final void decodeLsp(float[] lsp, float[] previous, int index, int bad)
  {
    float minGap;
    float predictor;
    if (bad == 0)
    {
      minGap = 2.0F;
      predictor = 0.375F;
    }
    else
    {
      index = 0;
      minGap = 4.0F;
      predictor = 0.71875F;
    }
    for (int band = 2; band >= 0; band--)
    {
      int entry = index & 0xff;
      index >>= 8;
      float[] table = LSP_TABLES[band];
      for (int j = 0; j < LSP_SPLITS[band][1]; j++)
      {
        lsp[LSP_SPLITS[band][0] + j] = table[entry * LSP_SPLITS[band][1] + j];
      }
    }
    for (int j = 0; j < 10; j++)
    {
      lsp[j] += (previous[j] - LSP_MEAN[j]) * predictor;
      lsp[j] += LSP_MEAN[j];
    }
    for (int pass = 0; pass < 10; pass++)
    {
      if (lsp[0] < 3.0F)
      {
        lsp[0] = 3.0F;
      }
      if (lsp[9] > 252.0F)
      {
        lsp[9] = 252.0F;
      }
      for (int j = 1; j < 10; j++)
      {
        float overlap = minGap + lsp[j - 1] - lsp[j];
        if (overlap > 0.0F)
        {
          float half = overlap * 0.5F;
          lsp[j - 1] -= half;
          lsp[j] += half;
        }
      }
      int unstable = 0;
      for (int j = 1; j < 10; j++)
      {
        if (lsp[j] - lsp[j - 1] < minGap - 0.03125)
        {
          unstable = 1;
        }
      }
      if (unstable == 0)
      {
        return;
      }
    }
  }

  private final void decodeAdaptiveExcitation(float[] out, float[] excitation, int offset, int lag, int lagDelta, int gainIndex)
  {
    float[] history = this.pitchHistory;
    buildPitchHistory(history, excitation, offset, lag - 1 + lagDelta);
    int tableIndex = 0;
    if (lag >= 58)
    {
      tableIndex = 1;
    }
    float[] table = GAIN_TABLES[tableIndex];
    int base = gainIndex * 20;
    float g0 = table[base];
    float g1 = table[base + 1];
    float g2 = table[base + 2];
    float g3 = table[base + 3];
    float g4 = table[base + 4];
    for (int n = 0; n < 60; n++)
    {
      out[n] = history[n + 3] * g0 + history[n + 3 + 1] * g1 + history[n + 3 + 2] * g2 + history[n + 3 + 3] * g3
          + history[n + 3 + 4] * g4;
    }
  }

  private final void buildPitchHistory(float[] out, float[] excitation, int offset, int lag)
  {
    int start = offset + 145 - lag - 2 - 3;
    if (start >= 0)
    {
      out[0] = excitation[start];
      out[1] = excitation[start + 1];
      out[2] = excitation[start + 2];
    }
    out[3] = excitation[start + 3];
    out[4] = excitation[start + 4];
    int repeats = 61 / lag;
    int pos = 5;
    int from = offset + 145 - lag;
    int to = from + lag;
    for (int r = 0; r < repeats; r++)
    {
      for (int j = from; j < to; j++)
      {
        out[pos++] = excitation[j];
      }
    }
    int remaining = 62 - pos + 2 + 3;
    int end = from + remaining;
    for (int j = from; j < end; j++)
    {
      out[pos++] = excitation[j];
    }
  }

  private final void applyPitchRepetition(float[] out, float[] in, int offset, int lag)
  {
    float[] saved = this.repetitionBuffer;
    System.arraycopy(in, offset, saved, 0, 60);
    System.arraycopy(in, offset, out, offset, 60);
    for (int shift = lag; shift < 60; shift += lag)
    {
      for (int j = shift; j < 60; j++)
      {
        out[j + offset] += saved[j - shift];
      }
    }
  }

  private final int readBits(int[] bits, int[] position, int count)
  {
    int value = 0;
    int pos = position[0];
    for (int j = 0; j < count; j++)
    {
      value += bits[pos++] << j;
    }
    position[0] = pos;
    return value;
  }

  private final void unpackFrame(byte[] data, int offset, int[] flag, int[] error)
  {
    int[] bits = this.frameBits;
    int[] position = this.bitPosition;
    position[0] = 0;
    badFrame = 0;
    error[0] = 0;
    short type = (short) (data[offset] & 7);
    switch (type)
    {
      case 0:
        rateIndex = 0;
        break;
      case 1:
        rateIndex = 1;
        break;
      case 2:
        rateIndex = 2;
        break;
      case 3:
        rateIndex = 3;
        break;
      default:
        badFrame = 1;
        error[0] = 1;
        return;
    }
    int bitCount = frameSizes[rateIndex] * 8;
    for (int j = 0; j < bitCount; j++)
    {
      bits[j] = data[offset + (j >> 3)] >> (j & 7) & 1;
    }
    readBits(bits, position, 3);
    lspIndex = readBits(bits, position, 24);
    flag[0] = 1;
    int lag = readBits(bits, position, 7);
    if (lag > 123)
    {
      error[0] = 2;
      badFrame = 1;
      return;
    }
    frameLags[0] = (short) lag + 18;
    lagDeltas[1] = (short) readBits(bits, position, 2);
    lag = readBits(bits, position, 7);
    if (lag > 123)
    {
      error[0] = 2;
      badFrame = 1;
      return;
    }
    frameLags[1] = (short) lag + 18;
    lagDeltas[3] = (short) readBits(bits, position, 2);
    lagDeltas[0] = 1;
    lagDeltas[2] = 1;
    for (int sub = 0; sub < 4; sub++)
    {
      int gain = readBits(bits, position, 12);
      pitchRepeat[sub] = 0;
      int limit = 170;
      if (frameLags[sub >> 1] < 58)
      {
        pitchRepeat[sub] = (short) (gain >> 11);
        gain = (int) (gain & 0x7ffL);
        limit = 85;
      }
      adaptiveGainIndex[sub] = (short) (gain / 24);
      if (adaptiveGainIndex[sub] >= limit)
      {
        error[0] = 2;
        badFrame = 1;
        return;
      }
      fixedGainIndex[sub] = (short) (gain % 24);
    }
    unpackPulses(0, bits, position, rateIndex);
    if (rateIndex == 3)
    {
      for (int sub = 0; sub < 4; sub++)
      {
        fixedGainIndex[sub + 4] = (short) readBits(bits, position, 2);
        pitchRepeat[sub + 4] = 0;
      }
      unpackPulses(1, bits, position, rateIndex + 1);
    }
    if (rateIndex == 3)
    {
      for (int sub = 0; sub < 4; sub++)
      {
        int second = fixedGainIndex[sub + 4];
        int gain = fixedGainIndex[sub];
        if (gain < 2)
        {
          gain = 2;
        }
        else if (gain == 23)
        {
          gain--;
        }
        fixedGainIndex[sub + 4] = gain + second - 2;
      }
    }
  }

  private final void unpackPulses(int set, int[] bits, int[] position, int mode)
  {
    int base = set * 4;
    int gridBits;
    switch (gridSpacing[mode])
    {
      case 2:
        gridBits = 1;
        break;
      case 4:
        gridBits = 2;
        break;
      default:
        gridBits = 0;
        break;
    }
    if (gridBits > 0)
    {
      for (int j = 0; j < 4; j++)
      {
        gridOffsets[j + base] = readBits(bits, position, gridBits);
      }
    }
    else
    {
      for (int j = 0; j < 4; j++)
      {
        gridOffsets[j + base] = 0;
      }
    }
    int combined = readBits(bits, position, indexBits[mode]);
    pulseIndices[3 + base] = combined % positionDivisors[mode][1] % positionDivisors[mode][2];
    pulseIndices[2 + base] = combined % positionDivisors[mode][1] / positionDivisors[mode][2];
    pulseIndices[1 + base] = combined / positionDivisors[mode][1] % positionDivisors[mode][0];
    pulseIndices[base] = combined / positionDivisors[mode][1] / positionDivisors[mode][0];
    for (int j = 0; j < 4; j++)
    {
      long index = (pulseIndices[j + base] << positionBits[mode][j]) + readBits(bits, position, positionBits[mode][j]);
      pulseSigns[j + base] = (short) readBits(bits, position, pulseCounts[mode][j]);
      pulseIndices[j + base] = index;
    }
  }

  private final float postFilter(float[] samples, int offset, float[] lpc, int lpcOffset, float[] inputMemory, int inputIndex,
      float[] outputMemory, int outputIndex)
  {
    float[] zeroCoefs = new float[10];
    float[] poleCoefs = new float[10];
    float poleWeight = 1.0F;
    float zeroWeight = 1.0F;
    for (int j = 0; j < 10; j++)
    {
      poleCoefs[j] = (poleWeight *= 0.75F) * lpc[j + lpcOffset];
      zeroCoefs[j] = (zeroWeight *= 0.65F) * lpc[j + lpcOffset];
    }
    float correlation = 0.0F;
    float energy = samples[offset] * samples[offset];
    int end = offset + 60;
    for (int n = offset + 1; n < end; n++)
    {
      float sample = samples[n];
      correlation += sample * samples[n - 1];
      energy += sample * sample;
    }
    float reflection;
    if (energy != 0.0)
    {
      reflection = correlation / energy;
    }
    else
    {
      reflection = 0.0F;
    }
    float inputEnergy = energy;
    this.reflectionMemory = 0.75F * this.reflectionMemory + 0.25F * reflection;
    float a0 = poleCoefs[0];
    float a1 = poleCoefs[1];
    float a2 = poleCoefs[2];
    float a3 = poleCoefs[3];
    float a4 = poleCoefs[4];
    float a5 = poleCoefs[5];
    float a6 = poleCoefs[6];
    float a7 = poleCoefs[7];
    float a8 = poleCoefs[8];
    float a9 = poleCoefs[9];
    float b0 = zeroCoefs[0];
    float b1 = zeroCoefs[1];
    float b2 = zeroCoefs[2];
    float b3 = zeroCoefs[3];
    float b4 = zeroCoefs[4];
    float b5 = zeroCoefs[5];
    float b6 = zeroCoefs[6];
    float b7 = zeroCoefs[7];
    float b8 = zeroCoefs[8];
    float b9 = zeroCoefs[9];
    float outputEnergy = 0.0F;
    float tilt = this.reflectionMemory;
    for (int n = offset; n < end; n++)
    {
      float filtered = samples[n] + a0 * outputMemory[outputIndex] - b0 * inputMemory[inputIndex]
          + a1 * outputMemory[outputIndex - 1] - b1 * inputMemory[inputIndex - 1]
          + a2 * outputMemory[outputIndex - 2] - b2 * inputMemory[inputIndex - 2]
          + a3 * outputMemory[outputIndex - 3] - b3 * inputMemory[inputIndex - 3]
          + a4 * outputMemory[outputIndex - 4] - b4 * inputMemory[inputIndex - 4]
          + a5 * outputMemory[outputIndex - 5] - b5 * inputMemory[inputIndex - 5]
          + a6 * outputMemory[outputIndex - 6] - b6 * inputMemory[inputIndex - 6]
          + a7 * outputMemory[outputIndex - 7] - b7 * inputMemory[inputIndex - 7]
          + a8 * outputMemory[outputIndex - 8] - b8 * inputMemory[inputIndex - 8]
          + a9 * outputMemory[outputIndex - 9] - b9 * inputMemory[inputIndex - 9];
      inputIndex++;
      inputMemory[inputIndex] = samples[n];
      outputIndex++;
      outputMemory[outputIndex] = filtered;
      float result;
      samples[n] = result = filtered - 0.25F * outputMemory[outputIndex - 1] * tilt;
      outputEnergy += result * result;
    }
    if (outputEnergy != 0.0)
    {
      return (float) Math.sqrt(inputEnergy / outputEnergy);
    }
    return 1.0F;
  }

  private final void synthesisFilter(float[] samples, int offset, float[] lpc, int lpcOffset, float[] memory, int memoryIndex)
  {
    float a0 = lpc[lpcOffset];
    float a1 = lpc[lpcOffset + 1];
    float a2 = lpc[lpcOffset + 2];
    float a3 = lpc[lpcOffset + 3];
    float a4 = lpc[lpcOffset + 4];
    float a5 = lpc[lpcOffset + 5];
    float a6 = lpc[lpcOffset + 6];
    float a7 = lpc[lpcOffset + 7];
    float a8 = lpc[lpcOffset + 8];
    float a9 = lpc[lpcOffset + 9];
    int end = 60 + offset;
    for (int n = offset; n < end; n++)
    {
      float sample = samples[n] + a0 * memory[memoryIndex] + a1 * memory[memoryIndex - 1] + a2 * memory[memoryIndex - 2]
          + a3 * memory[memoryIndex - 3] + a4 * memory[memoryIndex - 4] + a5 * memory[memoryIndex - 5]
          + a6 * memory[memoryIndex - 6] + a7 * memory[memoryIndex - 7] + a8 * memory[memoryIndex - 8]
          + a9 * memory[memoryIndex - 9];
      samples[n] = sample;
      memoryIndex++;
      memory[memoryIndex] = sample;
    }
  }

  private final void applyPitchPostFilter(float[] out, float[] excitation, int offset, int sub)
  {
    float scale = pitchScales[sub];
    float gain = pitchGains[sub];
    int lag = pitchLags[sub];
    int outBase = sub * 60;
    int current = offset + 145 + sub * 60;
    int lagged = offset + 145 + sub * 60 + lag;
    for (int j = 0; j < 60; j++)
    {
      out[outBase + j] = excitation[current + j] * scale + excitation[lagged + j] * gain;
    }
  }

  private final void computePitchPostFilterGains(int lag, float energy, float cross, float lagEnergy, int sub)
  {
    pitchLags[sub] = lag;
    if (cross * cross > 0.25F * energy * lagEnergy)
    {
      if (cross >= lagEnergy)
      {
        pitchGains[sub] = 0.1875F;
      }
      else
      {
        pitchGains[sub] = 0.1875F * cross / lagEnergy;
      }
      float total = energy + 2.0F * pitchGains[sub] * cross + pitchGains[sub] * pitchGains[sub] * lagEnergy;
      if (total < 1.1754944e-38F)
      {
        pitchScales[sub] = 0.0F;
      }
      else
      {
        pitchScales[sub] = (float) Math.sqrt(energy / total);
      }
    }
    else
    {
      pitchGains[sub] = 0.0F;
      pitchScales[sub] = 1.0F;
    }
    pitchGains[sub] *= pitchScales[sub];
  }

  private final int searchForwardLag(float[] excitation, int offset, int lag, int sub)
  {
    int best = 0;
    int maxLag = 240 - sub * 60 - 60;
    int current = offset + 145 + sub * 60;
    if (lag > 142)
    {
      lag = 142;
    }
    float bestCorrelation = 0.0F;
    if (maxLag > lag + 3)
    {
      float c0 = 0.0F;
      float c1 = 0.0F;
      float c2 = 0.0F;
      float c3 = 0.0F;
      float c4 = 0.0F;
      float c5 = 0.0F;
      float c6 = 0.0F;
      int lagged = current + (lag - 3);
      for (int j = 0; j < 60; j++)
      {
        float sample = excitation[current + j];
        c0 += sample * excitation[lagged + j];
        c1 += sample * excitation[lagged + j + 1];
        c2 += sample * excitation[lagged + j + 2];
        c3 += sample * excitation[lagged + j + 3];
        c4 += sample * excitation[lagged + j + 4];
        c5 += sample * excitation[lagged + j + 5];
        c6 += sample * excitation[lagged + j + 6];
      }
      if (c0 > bestCorrelation)
      {
        bestCorrelation = c0;
        best = lag - 3;
      }
      if (c1 > bestCorrelation)
      {
        bestCorrelation = c1;
        best = lag - 2;
      }
      if (c2 > bestCorrelation)
      {
        bestCorrelation = c2;
        best = lag - 1;
      }
      if (c3 > bestCorrelation)
      {
        bestCorrelation = c3;
        best = lag;
      }
      if (c4 > bestCorrelation)
      {
        bestCorrelation = c4;
        best = lag + 1;
      }
      if (c5 > bestCorrelation)
      {
        bestCorrelation = c5;
        best = lag + 2;
      }
      if (c6 > bestCorrelation)
      {
        best = lag + 3;
      }
      return best;
    }
    for (int candidate = lag - 3; candidate <= maxLag; candidate++)
    {
      int lagged = current + candidate;
      float correlation = 0.0F;
      for (int j = 0; j < 60; j++)
      {
        correlation += excitation[current + j] * excitation[lagged + j];
      }
      if (correlation > bestCorrelation)
      {
        bestCorrelation = correlation;
        best = candidate;
      }
    }
    return best;
  }

  private final int searchBackwardLag(float[] excitation, int offset, int lag, int sub)
  {
    int best = 0;
    int current = offset + 145 + sub * 60;
    float bestCorrelation = 0.0F;
    float c0 = 0.0F;
    float c1 = 0.0F;
    float c2 = 0.0F;
    float c3 = 0.0F;
    float c4 = 0.0F;
    float c5 = 0.0F;
    float c6 = 0.0F;
    if (lag > 142)
    {
      lag = 142;
    }
    int lagged = current - (lag - 3);
    for (int j = 0; j < 60; j++)
    {
      float sample = excitation[current + j];
      c0 += sample * excitation[lagged + j];
      c1 += sample * excitation[lagged + j - 1];
      c2 += sample * excitation[lagged + j - 2];
      c3 += sample * excitation[lagged + j - 3];
      c4 += sample * excitation[lagged + j - 4];
      c5 += sample * excitation[lagged + j - 5];
      c6 += sample * excitation[lagged + j - 6];
    }
    if (c0 > bestCorrelation)
    {
      bestCorrelation = c0;
      best = -(lag - 3);
    }
    if (c1 > bestCorrelation)
    {
      bestCorrelation = c1;
      best = -(lag - 2);
    }
    if (c2 > bestCorrelation)
    {
      bestCorrelation = c2;
      best = -(lag - 1);
    }
    if (c3 > bestCorrelation)
    {
      bestCorrelation = c3;
      best = -lag;
    }
    if (c4 > bestCorrelation)
    {
      bestCorrelation = c4;
      best = -(lag + 1);
    }
    if (c5 > bestCorrelation)
    {
      bestCorrelation = c5;
      best = -(lag + 2);
    }
    if (c6 > bestCorrelation)
    {
      best = -(lag + 3);
    }
    return best;
  }

  private final void pitchPostFilterSearch(float[] excitation, int offset, int lag, int sub)
  {
    float energy = 0.0F;
    float backCross = 0.0F;
    float backEnergy = 0.0F;
    float foreCross = 0.0F;
    float foreEnergy = 0.0F;
    pitchLags[sub] = 0;
    pitchGains[sub] = 0.0F;
    pitchScales[sub] = 1.0F;
    int backLag = searchBackwardLag(excitation, offset, lag, sub);
    int foreLag = searchForwardLag(excitation, offset, lag, sub);
    if (backLag == 0 && foreLag == 0)
    {
      return;
    }
    int current = offset + 145 + sub * 60;
    for (int j = 0; j < 60; j += 2)
    {
      float s0 = excitation[current + j];
      float s1 = excitation[current + j + 1];
      energy += s0 * s0 + s1 * s1;
    }
    if (backLag != 0)
    {
      for (int j = 0; j < 60; j += 2)
      {
        float s0 = excitation[current + backLag + j];
        float s1 = excitation[current + backLag + j + 1];
        backCross += excitation[current + j] * s0 + excitation[current + j + 1] * s1;
        backEnergy += s0 * s0 + s1 * s1;
      }
    }
    if (foreLag != 0)
    {
      for (int j = 0; j < 60; j += 2)
      {
        float s0 = excitation[current + foreLag + j];
        float s1 = excitation[current + foreLag + j + 1];
        foreCross += excitation[current + j] * s0 + excitation[current + j + 1] * s1;
        foreEnergy += s0 * s0 + s1 * s1;
      }
    }
    if (backLag != 0 && foreLag == 0)
    {
      computePitchPostFilterGains(backLag, energy, backCross, backEnergy, sub);
    }
    if (backLag == 0 && foreLag != 0)
    {
      computePitchPostFilterGains(foreLag, energy, foreCross, foreEnergy, sub);
    }
    if (backLag != 0 && foreLag != 0)
    {
      if (backCross * backCross * foreEnergy > foreCross * foreCross * backEnergy)
      {
        computePitchPostFilterGains(backLag, energy, backCross, backEnergy, sub);
        return;
      }
      computePitchPostFilterGains(foreLag, energy, foreCross, foreEnergy, sub);
    }
  }

  private final void decodeFixedExcitation(float[] excitation, int offset, int lag, int sub, int set, int mode, int[] occupied)
  {
    short previousCount = 0;
    int base = set * 4;
    short count = pulseCounts[mode][sub];
    if (set != 1)
    {
      for (int n = offset; n < offset + 60; n++)
      {
        excitation[n] = 0.0F;
      }
      for (int j = 0; j < 60; j++)
      {
        occupied[j] = 0;
      }
    }
    else
    {
      previousCount = pulseCounts[mode - 1][sub];
    }
    if (pulseIndices[sub + base] >= positionLimits[mode][sub])
    {
      return;
    }
    short spacing = gridSpacing[mode];
    int positionCount;
    int[] table;
    int tableIndex;
    switch (gridSpacing[mode])
    {
      case 2:
        positionCount = 30;
        table = COMBINATIONS_30;
        tableIndex = positionCount * (6 - count);
        break;
      case 4:
        positionCount = 15;
        table = COMBINATIONS_15;
        tableIndex = positionCount * (4 - count);
        break;
      default:
        if (set == 0)
        {
          positionCount = 60;
          table = COMBINATIONS_60;
          tableIndex = positionCount * (8 - count);
          break;
        }
        positionCount = 60 - previousCount;
        table = COMBINATIONS_52;
        tableIndex = positionCount * (5 - count);
        break;
    }
    int found = 0;
    long remaining = pulseIndices[sub + base];
    int position = gridOffsets[sub + base];
    for (int j = 0; j < positionCount; j++)
    {
      if (set == 1)
      {
        // skip positions taken by the first pulse set
        for (; position < 60 && occupied[position] == 1; position += spacing) {}
      }
      if (remaining < table[tableIndex + j])
      {
        found++;
        tableIndex += positionCount;
        if ((pulseSigns[sub + base] & 1 << count - found) != 0)
        {
          excitation[offset + position] += -FIXED_GAINS[fixedGainIndex[sub + base]];
        }
        else
        {
          excitation[offset + position] += FIXED_GAINS[fixedGainIndex[sub + base]];
        }
        if (set == 0)
        {
          occupied[position] = 1;
        }
        if (found == count)
        {
          break;
        }
      }
      else
      {
        remaining -= (long) table[tableIndex + j];
      }
      position += spacing;
    }
    if (pitchRepeat[sub + base] == 1)
    {
      applyPitchRepetition(excitation, excitation, offset, lag);
    }
  }

  private final int encodeOutput(float[] samples, int count, byte[] out, int outOffset)
  {
    int written = 0;
    int scale = 10 - fadeInSteps;
    for (int j = 0; j < count; j++)
    {
      float sample = samples[j];
      if (sample < -32767.0F)
      {
        sample = -32767.0F;
      }
      else if (sample > 32767.0F)
      {
        sample = 32767.0F;
      }
      int value = (int) sample;
      if (fadeInSteps > 0)
      {
        value = value * scale / 10;
      }
      if (super.getOutputEncoding() == 1)
      {
        // mu-law
        int sign;
        int magnitude;
        if (value >= 0)
        {
          sign = 128;
          magnitude = 132 + value >> 3;
        }
        else
        {
          sign = 0;
          magnitude = 132 - value >> 3;
        }
        out[outOffset + written] = (byte) (magnitude < 32 ? sign | 0x70 | 31 - magnitude
            : magnitude < 64 ? sign | 0x60 | 31 - (magnitude >> 1)
            : magnitude < 128 ? sign | 0x50 | 31 - (magnitude >> 2)
            : magnitude < 256 ? sign | 0x40 | 31 - (magnitude >> 3)
            : magnitude < 512 ? sign | 0x30 | 31 - (magnitude >> 4)
            : magnitude < 1024 ? sign | 0x20 | 31 - (magnitude >> 5)
            : magnitude < 2048 ? sign | 0x10 | 31 - (magnitude >> 6)
            : magnitude < 4096 ? sign | 31 - (magnitude >> 7) : sign);
        written++;
      }
      else if (super.getOutputEncoding() == 2)
      {
        out[outOffset + written] = (byte) (value >> 8);
        written++;
      }
    }
    if (fadeInSteps > 0)
    {
      fadeInSteps--;
    }
    return written;
  }

  public final int decodeFrame(byte[] input, int offset, byte[] output, int outputOffset)
  {
    float[] samples = this.outputSamples;
    float[] lpc = this.subframeLpc;
    float[] adaptive = this.adaptiveExcitation;
    float[] lsp = this.decodedLsp;
    int[] error = this.frameError;
    int[] flag = this.frameFlag;
    float[] synthesis = this.synthesisMemory;
    float[] postInput = this.postFilterInput;
    float[] postOutput = this.postFilterOutput;
    if (frameSlot == 0)
    {
      frameCounter = 0;
      System.arraycopy(excitationHistory, 960, excitationHistory, 0, 145);
    }
    int base = frameSlot * 240 + 145;
    frameCounter++;
    frameSlot = frameCounter % 4;
    for (int j = 0; j < 10; j++)
    {
      synthesis[10 - j - 1] = synthesisState[j];
      postInput[10 - j - 1] = postFilterInputState[j];
      postOutput[10 - j - 1] = postFilterOutputState[j];
    }
    unpackFrame(input, offset, flag, error);
    if (error[0] != 0)
    {
      return 0;
    }
    if (badFrame != 0)
    {
      erasureCount++;
    }
    else
    {
      erasureCount = 0;
    }
    if (erasureCount > 3)
    {
      erasureCount = 3;
    }
    decodeLsp(lsp, previousLsp, lspIndex, badFrame);
    interpolateLsp(lpc, lsp, previousLsp);
    if (erasureCount == 0)
    {
      int gain = fixedGainIndex[2] + fixedGainIndex[3] >> 1;
      erasureGain = FIXED_GAINS[gain];
    }
    else
    {
      erasureGain *= 0.75F;
    }
    if (erasureCount == 0)
    {
      for (int sub = 0; sub < 4; sub++)
      {
        decodeFixedExcitation(excitationHistory, base + 60 * sub, frameLags[sub >> 1], sub, 0, rateIndex, occupiedPositions);
        if (rateIndex == 3)
        {
          decodeFixedExcitation(excitationHistory, base + 60 * sub, 60, sub, 1, rateIndex + 1, occupiedPositions);
        }
        decodeAdaptiveExcitation(adaptive, excitationHistory, base + 60 * sub - 145, frameLags[sub >> 1], lagDeltas[sub],
            adaptiveGainIndex[sub]);
        for (int j = 0; j < 60; j++)
        {
          excitationHistory[base + sub * 60 + j] += adaptive[j];
        }
      }
      System.arraycopy(excitationHistory, base, samples, 0, 240);
      if (postFilterEnabled)
      {
        for (int sub = 0; sub < 4; sub++)
        {
          pitchPostFilterSearch(excitationHistory, base - 145, frameLags[sub >> 1], sub);
        }
        for (int sub = 0; sub < 4; sub++)
        {
          applyPitchPostFilter(samples, excitationHistory, base - 145, sub);
        }
      }
    }
    int position = 0;
    for (int sub = 0; sub < 4; sub++)
    {
      synthesisFilter(samples, position, lpc, sub * 10, synthesis, 10 + sub * 60 - 1);
      if (postFilterEnabled)
      {
        float gain = postFilter(samples, position, lpc, sub * 10, postInput, 10 + sub * 60 - 1, postOutput, 10 + sub * 60 - 1);
        float step = 0.0625F * gain;
        float smoothed = this.gainMemory;
        int end = 60 + position;
        for (int n = position; n < end; n++)
        {
          smoothed = 0.9375F * smoothed + step;
          samples[n] *= smoothed * 1.0625F;
        }
        this.gainMemory = smoothed;
      }
      position += 60;
    }
    for (int j = 0; j < 10; j++)
    {
      synthesisState[j] = synthesis[250 - j - 1];
      postFilterInputState[j] = postInput[250 - j - 1];
      postFilterOutputState[j] = postOutput[250 - j - 1];
    }
    return encodeOutput(samples, 240, output, outputOffset);
  }

  public final void resetState()
  {
    for (int i = 0; i < 10; i++)
    {
      previousLsp[i] = LSP_MEAN[i];
      postFilterOutputState[i] = 0.0F;
      postFilterInputState[i] = 0.0F;
      synthesisState[i] = 0.0F;
    }
    for (int i = 0; i < excitationHistory.length; i++)
    {
      excitationHistory[i] = 0.0F;
    }
    erasureCount = 0;
    erasureGain = 0.0F;
    reflectionMemory = 0.0F;
    gainMemory = 1.0F;
    frameSlot = 0;
    frameCounter = 0;
    for (int i = 0; i < 10; i++)
    {
      previousLsp[i] = LSP_MEAN[i];
    }
    fadeInSteps = 9;
  }

  public final void initDecoder()
  {
    rateIndex = 0;
    postFilterEnabled = true;
    frameSizes[0] = 24;
    frameSizes[1] = 31;
    frameSizes[2] = 19;
    frameSizes[3] = 45;
    resetState();
  }

  private final synchronized boolean write(byte[] data, int offset, int length)
  {
    try
    {
      while (80000 - bufferedBytes < length && decoderState == 0)
      {
        wait();
      }
    }
    catch (Exception e)
    {
      return false;
    }
    try
    {
      if (writeIndex <= 80000 - length)
      {
        System.arraycopy(data, offset, ringBuffer, writeIndex, length);
        bufferedBytes += length;
        writeIndex += length;
        if (writeIndex >= 80000)
        {
          writeIndex -= 80000;
        }
      }
      else
      {
        int firstPart = 80000 - writeIndex;
        if (!write(data, offset, firstPart))
        {
          return false;
        }
        if (!write(data, offset + firstPart, length - firstPart))
        {
          return false;
        }
      }
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public final synchronized int read(byte[] buffer, int offset, int length)
  {
    try
    {
      if (readCalls < readCallLimit)
      {
        readCalls++;
      }
      if (!lineActive)
      {
        notifyWaiters();
        return 0;
      }
      if ((loopCount == 0 || passCount < loopCount) && playedBytes >= passCount * bytesPerPass)
      {
        fireEvent(EVENT_PASS);
        passCount++;
      }
      if (playedBytes >= totalBytes && loopCount > 0)
      {
        fireEvent(EVENT_END);
        decoderState = 1;
        notifyWaiters();
        lineActive = false;
        return 0;
      }
      if (state[0] == -15)
      {
        return 0;
      }
      if (prebuffering && bufferedBytes < prebufferSize && (bufferedBytes + playedBytes < totalBytes || loopCount == 0))
      {
        return 0;
      }
      prebuffering = false;
      if (state[0] == -14)
      {
        state[0] = -13;
        fireEvent(state);
      }
      if (state[0] == -13 && prebufferSize > 0 && bufferedBytes < length
          && (bufferedBytes + playedBytes < totalBytes || loopCount == 0))
      {
        prebuffering = true;
        state[0] = -14;
        fireEvent(state);
        super.pauseLine(audioLine);
        return 0;
      }
      if (bufferedBytes < length || readIndex > 80000 - length)
      {
        for (int j = 0; j < length; j++)
        {
          buffer[offset++] = (byte) extraFlag();
        }
      }
      else
      {
        System.arraycopy(ringBuffer, readIndex, buffer, offset, length);
        bufferedBytes -= length;
        readIndex += length;
        playedBytes += length;
        if (readIndex >= 80000)
        {
          readIndex -= 80000;
        }
      }
      notifyWaiters();
      return length;
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  public final int extraFlag()
  {
    int value = -1;
    if (bufferedBytes >= 1)
    {
      bufferedBytes--;
      playedBytes++;
      if (readIndex >= 80000)
      {
        readIndex -= 80000;
      }
      value = ringBuffer[readIndex++] & 0xff;
    }
    if (passFinished)
    {
      value = -1;
    }
    return value;
  }

  private final synchronized void notifyWaiters()
  {
    try
    {
      notifyAll();
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  public final void run()
  {
    Thread thread = Thread.currentThread();
    if (decoderThread == thread)
    {
      byte[] pcm = new byte[480];
      decoderRunning = true;
      while (decoderRunning)
      {
        try
        {
          while (decoderState == 0 && decoderRunning)
          {
            if (inputPosition == streamSize && passesRemaining == 1)
            {
              decoderState = 2;
              continue;
            }
            if (inputPosition == streamSize && (passesRemaining > 1 || passesRemaining <= 0))
            {
              inputPosition = 0;
              input.mark(inputPosition);
              input.reset();
              decoder.resetState();
              if (passesRemaining > 0)
              {
                passesRemaining--;
              }
              continue;
            }
            input.readFully(frameBuffer, 0, frameSize);
            int decoded = decoder.decodeFrame(frameBuffer, 0, pcm, 0);
            if (decoded > 0)
            {
              decoded = write(pcm, 0, decoded) ? decoded : -1;
            }
            if (decoded <= 0)
            {
              throw new Exception();
            }
            inputPosition += frameSize;
          }
          if (decoderState == 2 && decoderRunning)
          {
            if (!decodeDoneReported)
            {
              fireEvent(EVENT_DECODE_DONE);
              decodeDoneReported = true;
            }
            decoderState = 3;
          }
          if (decoderState == 1 && decoderRunning)
          {
            inputPosition = 0;
            input.mark(inputPosition);
            input.reset();
            decoder.resetState();
            readIndex = 0;
            writeIndex = 0;
            bufferedBytes = 0;
            playedBytes = 0;
            passCount = 1;
            if (state[0] != -17)
            {
              state[0] = -17;
              fireEvent(state);
            }
            if (singlePass)
            {
              totalBytes = bytesPerPass;
              passesRemaining = 1;
              loopCount = 1;
            }
            else
            {
              passesRemaining = loopCount;
            }
            decoderState = 3;
          }
          while (decoderState == 3 && decoderRunning)
          {
            Thread.sleep(100L);
          }
        }
        catch (Exception e)
        {
          decoderState = 3;
          lineActive = false;
          super.stopLine(audioLine);
          fireEvent(EVENT_ERROR);
          state[0] = -11;
        }
      }
      decoderRunning = false;
      return;
    }
    if (controlThread == thread)
    {
      controlRunning = true;
      while (controlRunning)
      {
        try
        {
          while (controlState == 3 && controlRunning)
          {
            Thread.sleep(100L);
          }
          if (controlState == 0 && controlRunning)
          {
            readCalls = 0;
            audioLine = openLine(playerStream);
            lineActive = true;
            controlState = 4;
          }
          if (controlState == 4 && controlRunning)
          {
            int ticks = startTimeout / 100;
            while ((state[0] == -14 || state[0] == -13) && --ticks > 0 && readCalls < readCallLimit && controlRunning)
            {
              Thread.sleep(100L);
            }
            if (ticks == 0)
            {
              fireEvent(EVENT_TIMEOUT);
            }
            controlState = 3;
          }
        }
        catch (Exception e) {}
      }
      controlRunning = false;
      return;
    }
    super.run();
  }

  private final int configureLooping(boolean rewindable, int loopCount, boolean singlePass)
  {
    if (!rewindable)
    {
      loopCount = 1;
    }
    else if (loopCount < 0)
    {
      loopCount = 0;
    }
    if (loopCount > 0)
    {
      totalBytes = bytesPerPass * loopCount;
    }
    else
    {
      totalBytes = -1;
    }
    this.rewindable = rewindable;
    this.loopCount = loopCount;
    passesRemaining = loopCount;
    this.singlePass = singlePass;
    frameBuffer = new byte[frameSize];
    return -3;
  }

  private final int startStream(boolean rewindable, DataInputStream stream, int length, int loops, boolean singlePass)
  {
    if (state[0] != -11 && state[0] != -17)
    {
      return -4;
    }
    if (decoderState != 3)
    {
      return -4;
    }
    int result;
    if (stream != null && length >= frameSize)
    {
      input = stream;
      streamSize = length / frameSize * frameSize;
      bytesPerPass = length / frameSize * samplesPerFrame;
      inputPosition = 0;
      result = -3;
    }
    else
    {
      result = -6;
    }
    if (result != -3)
    {
      return result;
    }
    if ((result = configureLooping(rewindable, loops, singlePass)) != -3)
    {
      return result;
    }
    decoder.resetState();
    readIndex = 0;
    writeIndex = 0;
    bufferedBytes = 0;
    playedBytes = 0;
    passCount = 1;
    decodeDoneReported = false;
    decoderState = 0;
    state[0] = -12;
    fireEvent(state);
    return -3;
  }

  public final int seek(int position)
  {
    if (state[0] != -11 && position >= 0 && rewindable && input.markSupported())
    {
      int block = position / framesPerBlock;
      int target = block * frameSize;
      try
      {
        if (target > input.available() + inputPosition - frameSize)
        {
          return -8;
        }
        int result;
        if ((result = stopPlayback()) != -3)
        {
          return result;
        }
        while (decoderState != 3)
        {
          Thread.sleep(100L);
        }
        inputPosition = target;
        input.mark(inputPosition);
        input.reset();
      }
      catch (Exception e)
      {
        return -4;
      }
      playedBytes = block * samplesPerFrame;
      super.setLinePosition(audioLine, false, playedBytes);
      return position;
    }
    return -4;
  }

  public final int getStateCode()
  {
    return state[0];
  }

  public final synchronized int pausePlayback()
  {
    int current = state[0];
    if (current != -15 && current != -12 && current != -17)
    {
      if (current != -13 && current != -14)
      {
        return -4;
      }
      super.pauseLine(audioLine);
      state[0] = -15;
      fireEvent(state);
      return -3;
    }
    return -3;
  }

  public final synchronized int stopPlayback()
  {
    int current = state[0];
    if (current == -11)
    {
      return -4;
    }
    if (current == -17)
    {
      return -3;
    }
    if (lineActive)
    {
      lineActive = false;
      super.stopLine(audioLine);
    }
    decoderState = 1;
    notifyWaiters();
    return -3;
  }

  public final synchronized void releaseResources()
  {
    if (lineActive)
    {
      lineActive = false;
      super.closeLine(audioLine);
    }
    decoderRunning = false;
    notifyWaiters();
    decoderThread = null;
    state[0] = -11;
    System.gc();
  }

  public final synchronized int beginPlayback()
  {
    int current = state[0];
    if (current != -13 && current != -14)
    {
      if (current != -11 && (current != -17 || rewindable))
      {
        prebuffering = false;
        if (prebufferSize > 0 && bufferedBytes < prebufferSize)
        {
          prebuffering = true;
          state[0] = -14;
        }
        else
        {
          state[0] = -13;
        }
        decoderState = 0;
        if (!lineActive)
        {
          lineActive = true;
        }
        audioLine = openLine(playerStream);
        fireEvent(state);
        return -3;
      }
      return -4;
    }
    return -3;
  }

  public final synchronized int startPlainStream(DataInputStream stream, int length)
  {
    return startStream(false, stream, length, 0, false);
  }

  public final synchronized int startLoopedStream(DataInputStream stream, int length, int loops, boolean singlePass)
  {
    return startStream(true, stream, length, loops, singlePass);
  }

  private final void initCodec(int rate)
  {
    decoder = this;
    decoder.initDecoder();
    decoder.selectRateIndex(rate);
    samplesPerFrame = decoder.getFrameLength();
    framesPerBlock = decoder.getBlockFrames();
    frameSize = decoder.getCurrentRate();
    controlState = 3;
    decoderState = 3;
    try
    {
      decoderThread = new Thread(this, "audio1");
      decoderThread.start();
      controlThread = new Thread(this, "audio2");
      controlThread.start();
    }
    catch (Exception e) {}
    state[0] = -11;
  }

  public final void toggleBlink()
  {
    if (extendedControls)
    {
      blinkOn = !blinkOn;
      setSensitive(this, 128, blinkOn ? 128 : 0);
    }
  }

  public final void seekByTime(int position)
  {
    seek(position * 30 / (rateMode == 0 ? 24 : 45));
  }

  public final int pause()
  {
    if (super.isDisabled())
    {
      return -1;
    }
    if (pausePlayback() != -3)
    {
      stopPlayback();
      dataBuffer.close();
      return -1;
    }
    return 0;
  }

  public final int play(int command)
  {
    if (super.isDisabled())
    {
      return -1;
    }
    switch (command)
    {
      case 0:
        if (getStateCode() == -11)
        {
          return 0;
        }
        if (stopPlayback() != -3)
        {
          masterObject.setPlaying(0);
          dataBuffer.close();
          super.stopLine(audioLine);
          return -1;
        }
        break;
      case 1:
      {
        int current = getStateCode();
        if ((current == -17 || current == -11) && (!fullyBuffered || !dataComplete))
        {
          masterObject.setPlaying(1);
          if (!skipping)
          {
            setSensitive(this, 1024, 0);
            playRequested = true;
            return 0;
          }
        }
        int result;
        if ((result = beginPlayback()) != -3)
        {
          if (result == -7)
          {
            super.reportAudioError();
          }
          else
          {
            stopPlayback();
          }
          dataBuffer.close();
          return -1;
        }
        break;
      }
      case 2:
        if (getStateCode() != -13)
        {
          if (super.isDisabled())
          {
            return -1;
          }
          if (!fullyBuffered)
          {
            masterObject.setPlaying(1);
            return 0;
          }
          if (skipping)
          {
            masterObject.setPlaying(1);
          }
          int result;
          if ((result = beginPlayback()) != -3)
          {
            if (result == -7)
            {
              super.reportAudioError();
            }
            dataBuffer.close();
            return -1;
          }
          break;
        }
        if (stopPlayback() != -3)
        {
          masterObject.setPlaying(0);
          dataBuffer.close();
          return -1;
        }
        break;
      default:
        break;
    }
    return 0;
  }

  private final void fireEvent(Object event)
  {
    int flags = 0;
    switch (((int[]) event)[0])
    {
      case -25:
      case -24:
        passFinished = true;
        flags = -1;
        break;
      case -23:
        dataBuffer.close();
        setSensitive(this, 1792, 0);
        flags = -1;
        break;
      case -22:
        flags = -1;
        break;
      case -17:
        if (!fullyBuffered)
        {
          masterObject.setPlaying(0);
          dataBuffer.close();
        }
        flags = 1024;
        break;
      case -15:
        flags = 1536;
        break;
      case -13:
        playRequested = false;
        flags = !fullyBuffered && !pauseControl ? 512 : 768;
        break;
      case -7:
        dataBuffer.close();
        super.reportAudioError();
        flags = -1;
        break;
      default:
        break;
    }
    if (flags != -1)
    {
      if (extendedControls)
      {
        flags |= blinkOn ? 128 : 0;
      }
      setSensitive(this, 0x700 | (extendedControls ? 128 : 0), flags);
    }
  }

  private final int startDecoding(DataInputStream stream, int length)
  {
    if (!codecInitialized)
    {
      codecInitialized = true;
      if (rateMode == 0)
      {
        initCodec(0);
      }
      else if (rateMode == 1)
      {
        initCodec(3);
      }
    }
    setGUI(this, 0x600 | (extendedControls ? 136 : 4) | (fullyBuffered ? 256 : 0) | (pauseControl ? 16 : 0), 0);
    int result;
    if (fullyBuffered)
    {
      result = startLoopedStream(stream, length, loopCountOption, singlePassOption);
    }
    else
    {
      result = startPlainStream(stream, length);
    }
    if (result != -3)
    {
      return -1;
    }
    if (!autoStart && !playRequested)
    {
      setSensitive(this, 1792, 1024);
    }
    else
    {
      play(1);
    }
    return 0;
  }

  public final int consumeFrame(byte channel, int timestamp, byte chunkType, short flags, int length, int sequence,
      DataInputStream stream)
  {
    if (super.isDisabled())
    {
      return -1;
    }
    int remaining = length;
    if (fullyBuffered && dataComplete)
    {
      return 0;
    }
    switch (chunkType)
    {
      case 0:
      {
        if (dataBuffer == null)
        {
          if (bufferCapacity > 0)
          {
            if (fullyBuffered)
            {
              bufferCapacity = streamLength;
            }
          }
          else
          {
            streamLength = remaining;
            if (fullyBuffered)
            {
              bufferCapacity = remaining;
            }
            else
            {
              bufferCapacity = 8192;
            }
          }
          setBufferLimits(streamLength, streamLength, 6060);
          dataBuffer = new hm35inputstream(bufferCapacity);
        }
        if (skipping)
        {
          try
          {
            if (skipRemaining > remaining)
            {
              stream.readFully(new byte[remaining]);
              skipRemaining -= remaining;
              return remaining;
            }
            stream.readFully(new byte[skipRemaining]);
            remaining -= skipRemaining;
            skipping = false;
          }
          catch (Exception e)
          {
            return -1;
          }
        }
        try
        {
          if (initialChunk > 0)
          {
            if (initialChunk < remaining)
            {
              dataBuffer.fill(blockingFill, initialChunk, fillTimeout, stream);
              dataBuffer.fill(blockingFill, remaining - initialChunk, fillTimeout, stream);
              initialChunk = 0;
            }
            else
            {
              dataBuffer.fill(blockingFill, remaining, fillTimeout, stream);
              initialChunk -= remaining;
            }
          }
          else
          {
            dataBuffer.fill(blockingFill, remaining, fillTimeout, stream);
          }
          return length;
        }
        catch (Exception e)
        {
          if (fullyBuffered)
          {
            skipRemaining = dataBuffer.getBufferedCount();
            skipping = true;
          }
          return -1;
        }
      }
      case 1:
      {
        int consumed = 0;
        try
        {
          stream.readByte();
          rateMode = stream.readByte();
          consumed = 2;
          if (rateMode == 0)
          {
            startThreshold = startThreshold > 0 ? startThreshold : 1680;
            if (totalLength > 0)
            {
              streamLength = totalLength / 30 * 24;
            }
          }
          else if (rateMode == 1)
          {
            startThreshold = startThreshold > 0 ? startThreshold : 3150;
            if (totalLength > 0)
            {
              streamLength = totalLength / 30 * 45;
            }
          }
          if (streamLength < startThreshold)
          {
            startThreshold = streamLength;
          }
          initialChunk = skipping ? 0 : startThreshold;
        }
        catch (Exception e) {}
        return consumed;
      }
      case 2:
      {
        int consumed = 0;
        try
        {
          while (true)
          {
            if (consumed >= remaining - 4)
            {
              return remaining;
            }
            short id = stream.readShort();
            stream.readShort();
            consumed += 4;
            switch (id)
            {
              case 0:
              {
                byte bits = (byte) (3 & stream.readByte());
                fullyBuffered = (bits & 1) == 1;
                pauseControl = (bits & 2) == 2;
                consumed++;
                continue;
              }
              case 1:
                autoStart = (1 & stream.readByte()) == 1;
                consumed++;
                continue;
              case 2:
                loopCountOption = stream.readShort();
                singlePassOption = (1 & stream.readByte()) == 1;
                consumed += 3;
                continue;
              case 3:
                prebufferEnabled = (1 & stream.readByte()) == 1;
                if (!prebufferEnabled)
                {
                  prebufferSize = 0;
                }
                consumed++;
                continue;
              default:
                continue;
            }
          }
        }
        catch (Exception e)
        {
          return -1;
        }
      }
      default:
        return 0;
    }
  }

  public final boolean endOfData(byte channel)
  {
    if (dataBuffer != null)
    {
      dataBuffer.endOfInput();
    }
    if (fullyBuffered)
    {
      dataComplete = true;
    }
    return fullyBuffered;
  }

  public final int startOfData(byte mediaType, byte encoding, byte controlType, byte options, int totalLength,
      int bufferCapacity, int startThreshold)
  {
    super.startOfData(mediaType, encoding, controlType, options, totalLength, bufferCapacity, startThreshold);
    this.totalLength = totalLength;
    this.startThreshold = startThreshold;
    this.bufferCapacity = bufferCapacity;
    if (dataBuffer != null)
    {
      if (skipping)
      {
        dataBuffer.resumeInput();
      }
      else
      {
        dataBuffer.restartInput();
      }
    }
    if (!skipping)
    {
      super.startThread(null);
    }
    extendedControls = controlType == 12;
    return 0;
  }

  public final void runPause()
  {
    if (passFinished)
    {
      super.temporalTrigger((byte) 30, 0);
      passFinished = false;
      if (loopCountOption == 1)
      {
        super.stopLine(audioLine);
      }
      if (loopDuration == 0L)
      {
        loopDuration = super.getLinePosition(audioLine, true);
      }
    }
    long position = super.getLinePosition(audioLine, true);
    if (loopDuration != 0L)
    {
      position %= loopDuration;
    }
    reportPosition((int) (position * (rateMode == 0 ? 24 : 45) / 30L), (int) (position / 1000L));
    if (fullyBuffered && dataBuffer != null)
    {
      reportBufferLevel(dataBuffer.getBufferedCount());
    }
    updatePosition();
    super.sleep(100L);
  }

  public final void runRun()
  {
    try
    {
      if (false)
      {
        throw (IOException) null;
      }
      if (dataBuffer != null && dataBuffer.available() >= startThreshold)
      {
        startDecoding(new DataInputStream(dataBuffer), streamLength);
        super.setThreadState((byte) 1);
      }
    }
    catch (IOException e) {}
    updatePosition();
    super.sleep(100L);
  }

  private final void updatePosition()
  {
    if (extendedControls)
    {
      long position = super.getLinePosition(audioLine, true);
      if (loopDuration != 0L)
      {
        position %= loopDuration;
      }
      if (lastReportedPosition != position)
      {
        super.temporalTrigger((byte) 101, (int) position);
        lastReportedPosition = (int) position;
      }
    }
  }

  public final void destroy()
  {
    releaseResources();
    super.destroyThread();
  }

  public final void stop()
  {
    play(0);
  }

  public final int init(hm35master master)
  {
    playerStream = new hm35inputstream(this);
    state[0] = -11;
    super.initAudio();
    super.init(master);
    return 1;
  }
}
