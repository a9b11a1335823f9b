/*
 * Decodes a stream of compressed speech frames into 8-bit samples and plays them through an audio
 * line obtained from hm35player, while also handling that player's chunk, control and position
 * callbacks. consumeFrame parses header, option and data chunks and fills dataBuffer; runRun calls
 * startDecoding once startThreshold bytes are buffered, which initializes the codec and starts two
 * worker threads on this same object. The decoder thread reads one frame at a time and turns it
 * into 240 samples with decodeFrame: bit unpacking, LSP decoding and interpolation, pulse and
 * pitch excitation, synthesis and post-filtering, then byte encoding. The samples go into an
 * 80000-byte ring buffer that read(byte[],int,int) drains. The threads share the ring indices, the
 * state code in state[0], and the decoderState and controlState values that drive their loops;
 * write and read synchronize on this object and wake each other with notifyAll.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class hm35g723 extends hm35player
{
  /**
   * Set on the first startDecoding call, so initCodec, which starts the worker threads, runs only
   * once per object.
   */
  public boolean codecInitialized = false;
  /**
   * Last position passed to temporalTrigger by updatePosition; a trigger fires only when the
   * current line position differs from this value.
   */
  public int lastReportedPosition = -1;
  public boolean extendedControls = false;
  /**
   * Read from option record 1; when false and no play has been requested, startDecoding leaves
   * playback stopped instead of calling play(1).
   */
  public boolean autoStart = true;
  /**
   * Set when play(1) defers a start because data is still arriving, so that startDecoding later
   * calls play(1); the -13 event clears it again.
   */
  public boolean playRequested = false;
  /**
   * Loop options from option record 2, passed to startLoopedStream; a loopCountOption of 1 also
   * makes runPause stop the line after the first pass.
   */
  public boolean singlePassOption = false;
  public int loopCountOption = 1;
  /**
   * Bit 1 of option record 0; it changes the flags sent for the -13 event and the flags given to
   * setGUI.
   */
  public boolean pauseControl = false;
  /**
   * Bit 0 of option record 0. When true, the whole stream is kept in dataBuffer and played through
   * startLoopedStream; when false, data is streamed through an 8192-byte buffer with
   * startPlainStream and cannot loop or seek.
   */
  public boolean fullyBuffered = true;
  /**
   * Set by endOfData in fully buffered mode; consumeFrame then ignores all further chunks, and
   * play(1) no longer defers the start.
   */
  public boolean dataComplete = false;
  /**
   * After a failed fill in fully buffered mode, skipRemaining holds the bytes already buffered,
   * and later data chunks discard that many bytes before filling resumes, so resent data is not
   * stored twice.
   */
  public boolean skipping = false;
  public int skipRemaining;
  public boolean prebufferEnabled = true;
  /**
   * Capacity for dataBuffer, first taken from startOfData; the first data chunk replaces it with
   * streamLength (fully buffered), or with the chunk length or 8192 when none was given.
   */
  public int bufferCapacity;
  /**
   * Bytes that must be in dataBuffer before runRun starts decoding. The header chunk defaults it
   * to 1680 or 3150 by rateMode, which is 70 frames either way (1680 / 24 and 3150 / 45), and caps
   * it at streamLength.
   */
  public int startThreshold;
  /**
   * totalLength comes from startOfData. The header chunk turns it into compressed bytes as
   * streamLength, at 24 or 45 bytes per 30 units; for example, totalLength 3000 with rateMode 0
   * gives 3000 / 30 * 24 = 2400.
   */
  public int totalLength;
  public int streamLength;
  public hm35inputstream dataBuffer;
  /**
   * Passed unchanged, together with fillTimeout, to every dataBuffer.fill call.
   */
  public boolean blockingFill = true;
  public int fillTimeout;
  /**
   * Read from the header chunk. 0 makes initCodec use rate index 0 (24-byte frames) and 1 makes it
   * use index 3 (45-byte frames); the same 24 or 45 scales positions in seekByTime and runPause.
   */
  public byte rateMode;
  /**
   * Bytes of the start threshold still to be filled as a separate fill call; set from
   * startThreshold by the header chunk, and set to 0 when skipping.
   */
  public int initialChunk;
  /**
   * Set by fireEvent for the pass and end events. While it is set, read() returns -1; runPause
   * handles the event and clears it.
   */
  public boolean passFinished = false;
  public boolean blinkOn = false;
  /**
   * Stream built around this object in init and handed to openLine every time a line is opened.
   */
  public hm35inputstream playerStream;
  public Object audioLine;
  /**
   * Line position reached at the first finished pass. runPause and updatePosition take positions
   * modulo it, so looped passes report positions within one pass.
   */
  public long loopDuration;
  /**
   * Bytes that read withholds from the line while prebuffering; 24000 bytes is 100 frames of 240
   * bytes. Option record 3 can set it to 0, which turns prebuffering off in both read and
   * beginPlayback.
   */
  public int prebufferSize = 24000;
  /**
   * Both threads run this object's run method, which tells them apart by comparing
   * Thread.currentThread() with these fields.
   */
  public Thread decoderThread;
  public Thread controlThread;
  /**
   * Drives the decoder loop in run: 0 decodes frames, 1 asks for a rewind and buffer reset, 2
   * means the input ran out on the last pass, 3 is idle polling every 100 ms.
   */
  public int decoderState;
  /**
   * Drives the control loop in run: 0 opens a line, 4 watches the playback start for a timeout, 3
   * is idle.
   */
  public int controlState;
  /**
   * True while a line is open and feeding; read returns 0 when it is false, and stop, release and
   * decoder errors clear it before touching the line.
   */
  public boolean lineActive;
  public boolean decoderRunning;
  public boolean controlRunning;
  /**
   * One-element arrays with the same shape as state, so that fireEvent can take either a fixed
   * event or the current state code.
   */
  public static final int[] EVENT_ERROR = {-23};
  public static final int[] EVENT_DECODE_DONE = {-22};
  public static final int[] EVENT_END = {-24};
  public static final int[] EVENT_PASS = {-25};
  public static final int[] EVENT_TIMEOUT = {-7};
  /**
   * Input length rounded down to whole frames; the decoder loop treats inputPosition reaching it
   * as the end of one pass.
   */
  public int streamSize;
  /**
   * Set by configureLooping. seek requires it, and beginPlayback restarts from state -17 only when
   * it is set.
   */
  public boolean rewindable;
  /**
   * Number of passes to play; 0 means loop forever, which also makes totalBytes -1 so that the end
   * check in read never fires.
   */
  public int loopCount;
  /**
   * When set, a stop or the end of playback resets the stream to play exactly one pass on its next
   * start.
   */
  public boolean singlePass;
  public DataInputStream input;
  /**
   * Always this object once initCodec has run; the decoding calls go through it.
   */
  public hm35g723 decoder;
  /**
   * Milliseconds the control thread waits for playback to get going, checked in 100 ms ticks.
   */
  public int startTimeout = 2000;
  /**
   * readCalls counts read(byte[],int,int) calls up to this limit; reaching it ends the control
   * thread's start-timeout wait early.
   */
  public int readCallLimit = 2;
  public int readCalls;
  /**
   * Current state code, shared by all threads; fireEvent receives this array itself when a state
   * change is reported.
   */
  public int[] state = new int[1];
  /**
   * Compressed bytes consumed in the current pass; it advances by frameSize per decoded frame and
   * is reset to 0 on each rewind.
   */
  public int inputPosition;
  /**
   * Output bytes per pass: whole frames times samplesPerFrame. For example, 2400 input bytes of
   * 24-byte frames give 100 frames and 24000 bytes.
   */
  public int bytesPerPass;
  /**
   * bytesPerPass times loopCount, or -1 for endless looping; read ends playback once playedBytes
   * reaches it.
   */
  public int totalBytes;
  /**
   * Passes the decoder still has to read. 1 stops at the end of the input; larger values rewind
   * and count down; 0 or less rewinds without counting, for endless play.
   */
  public int passesRemaining;
  /**
   * Ensures the decode-done event fires only once per startStream, even if the decoder reaches
   * state 2 again.
   */
  public boolean decodeDoneReported;
  // ring buffer of decoded output
  public byte[] ringBuffer = new byte[80000];
  /**
   * Holds one compressed frame; configureLooping allocates it with frameSize, so it must run
   * before the decoder reads.
   */
  public byte[] frameBuffer;
  public int samplesPerFrame;
  public int frameDuration;
  public int frameSize;
  /**
   * Next byte to read from and next byte to write to in ringBuffer; both wrap back to 0 at 80000.
   */
  public int readIndex;
  public int writeIndex;
  /**
   * Bytes written but not yet read; write waits while 80000 minus this is smaller than the
   * incoming length.
   */
  public int bufferedBytes;
  /**
   * Bytes handed to the line since the stream started or was rewound; compared with passCount *
   * bytesPerPass for pass events and with totalBytes for the end.
   */
  public int playedBytes;
  /**
   * Number of the pass in progress, starting at 1; read fires a pass event and increments it when
   * playedBytes crosses the pass boundary.
   */
  public int passCount;
  /**
   * True while read holds back data until prebufferSize bytes are buffered; it is set again on an
   * underrun while playing.
   */
  public boolean prebuffering;
  /**
   * One decoded frame: four 60-sample subframes.
   */
  public final float[] outputSamples = new float[240];
  /**
   * Four sets of 10 filter coefficients, one per subframe, filled by interpolateLsp.
   */
  public final float[] subframeLpc = new float[40];
  public final float[] adaptiveExcitation = new float[60];
  public final float[] decodedLsp = new float[10];
  public int[] pitchLags = new int[4];
  public float[] pitchGains = new float[4];
  public float[] pitchScales = new float[4];
  public final int[] frameError = new int[1];
  public final int[] frameFlag = new int[1];
  /**
   * Filter memories of 250 entries: 10 samples of history from the previous frame followed by the
   * 240 samples of this frame, so the filters can index up to 9 samples back from each subframe.
   */
  public final float[] synthesisMemory = new float[250];
  public final float[] postFilterInput = new float[250];
  public final float[] postFilterOutput = new float[250];
  /**
   * Marks positions used by the first pulse set in a subframe, so that the second set (rate index
   * 3) skips them.
   */
  public final int[] occupiedPositions = new int[60];
  public final int[] bitPosition = new int[1];
  /**
   * One int per bit of the frame; 360 fits the largest frame of 45 bytes.
   */
  public final int[] frameBits = new int[360];
  /**
   * Copy of the subframe taken by applyPitchRepetition, so it can add shifted copies into the same
   * array without reading samples it has already changed.
   */
  public final float[] repetitionBuffer = new float[60];
  /**
   * 67 samples of periodically extended past excitation: entries 3 to 66 feed the five-tap filter
   * for 60 outputs.
   */
  public float[] pitchHistory = new float[67];
  /**
   * Work polynomials for lspToLpc; 6 entries hold orders 0 to 5.
   */
  public final float[] sumPolynomial = new float[6];
  public final float[] differencePolynomial = new float[6];
  /**
   * Input and output of lspToLpc: ten LSP values go in, and ten filter coefficients come back in
   * place.
   */
  public final float[] lpcWork = new float[10];
  /**
   * {start, length} of each band in the 10-value LSP vector: bands of 3, 3 and 4 values, each
   * chosen by one byte of lspIndex.
   */
  public static final int[][] LSP_SPLITS = {{0, 3}, {3, 3}, {6, 4}};
  /**
   * Per-mode, per-subframe tables, indexed by mode = rateIndex, or rateIndex + 1 for the second
   * pulse set. A pulse index at or above its limit gives no pulses; positionBits is the count of
   * low index bits read per subframe.
   */
  public long[][] positionLimits = {{593775, 142506, 593775, 142506}, {2558620845L, 386206920, 2558620845L, 386206920},
      {455, 455, 455, 455}, {2558620845L, 2558620845L, 2558620845L, 2558620845L}, {2598960, 270725, 2598960, 270725}};
  public short[][] positionBits = {{16, 14, 16, 14}, {30, 28, 30, 28}, {8, 8, 8, 8}, {30, 30, 30, 30}, {21, 18, 21, 18}};
  /**
   * Distance between candidate pulse positions per mode; 2 and 4 also add 1 or 2 bits of grid
   * offset per subframe.
   */
  public short[] gridSpacing = {2, 1, 4, 1, 1};
  /**
   * Pulses per subframe for each mode, which is also the number of sign bits read; the row index
   * in the combination table starts at rows - count.
   */
  public short[][] pulseCounts = {{6, 5, 6, 5}, {8, 7, 8, 7}, {3, 3, 3, 3}, {8, 8, 8, 8}, {5, 4, 5, 4}};
  /**
   * Divisors that split the combined index into the high parts of the four pulse indices;
   * unpackPulses traces an example.
   */
  public int[][] positionDivisors = {{9, 90, 9}, {2, 6, 2}, {2, 4, 2}, {3, 9, 3}, {2, 4, 2}};
  /**
   * Bits in the combined index that carries the high parts of the four pulse indices, per mode.
   */
  public short[] indexBits = {13, 6, 4, 7, 4};
  public int badFrame;
  /**
   * 24 bits read from the frame; decodeLsp takes one byte per LSP band, with the low byte for band
   * 2.
   */
  public int lspIndex;
  /**
   * Two pitch lags, one for subframes 0-1 and one for 2-3: a 7-bit value plus 18, so 18 to 141,
   * since values above 123 are rejected.
   */
  public int[] frameLags = new int[2];
  /**
   * Per-subframe offsets added to lag - 1 in decodeAdaptiveExcitation; subframes 0 and 2 are fixed
   * at 1, and 1 and 3 read 2 bits (0 to 3).
   */
  public int[] lagDeltas = new int[4];
  /**
   * Row of the adaptive gain table per subframe: the 12-bit gain field divided by 24; the
   * remainder is the fixed gain index.
   */
  public int[] adaptiveGainIndex = new int[4];
  /**
   * Entries 0-3 index FIXED_GAINS for the first pulse set; with rate index 3, entries 4-7 do the
   * same for the second set.
   */
  public int[] fixedGainIndex = new int[8];
  /**
   * Per-pulse-set values indexed by sub + 4 * set: start position on the grid, repetition flag,
   * sign bits, and the full combinatorial pulse index (long, because limits exceed the int range).
   */
  public int[] gridOffsets = new int[8];
  public int[] pitchRepeat = new int[8];
  public int[] pulseSigns = new int[8];
  public long[] pulseIndices = new long[8];
  /**
   * Low three bits of the frame's first byte (0 to 3); it picks frameSizes and the pulse mode.
   */
  public int rateIndex;
  /**
   * Set by initDecoder; enables the pitch post-filter, the pole-zero post-filter and its gain
   * smoothing in decodeFrame.
   */
  public boolean postFilterEnabled;
  /**
   * Consecutive frames flagged bad, capped at 3; while it is nonzero, decodeFrame skips rebuilding
   * the excitation and erasureGain decays by 0.75 each frame.
   */
  public int erasureCount;
  public float erasureGain;
  /**
   * Smoothed first-order correlation of the input to postFilter, used for its tilt term;
   * resetState clears it.
   */
  public float reflectionMemory;
  /**
   * Smoothed post-filter gain carried between subframes and frames; resetState starts it at 1.
   */
  public float gainMemory;
  /**
   * LSP vector of the previous frame, used for prediction in decodeLsp and as the start point of
   * interpolation; reset to LSP_MEAN.
   */
  public float[] previousLsp = new float[10];
  /**
   * 145 samples of past excitation followed by four 240-sample frame slots (145 + 960 = 1105);
   * decodeFrame fills one slot per frame and moves the last 145 samples back to the front every
   * fourth frame.
   */
  public float[] excitationHistory = new float[1105];
  /**
   * Last 10 outputs of each filter, kept between frames; entry 0 is the most recent.
   */
  public float[] synthesisState = new float[10];
  public float[] postFilterInputState = new float[10];
  public float[] postFilterOutputState = new float[10];
  /**
   * Slot (0 to 3) in excitationHistory that the next frame decodes into.
   */
  public int frameSlot;
  public int frameCounter;
  /**
   * Frame length in bytes per rate index, filled by initDecoder as 24, 31, 19 and 45.
   */
  public int[] frameSizes = new int[4];
  /**
   * Mean LSP vector, added back after prediction in decodeLsp; like all LSP tables, it is in 1/128
   * units of the table values.
   */
  public static final float[] LSP_MEAN = new float[10];
  /**
   * Codebooks for the three LSP bands: 256 entries of 3, 3 and 4 values.
   */
  public static final float[] LSP_TABLE1 = new float[768];
  public static final float[] LSP_TABLE2 = new float[768];
  public static final float[] LSP_TABLE3 = new float[1024];
  public static final float[][] LSP_TABLES = {LSP_TABLE1, LSP_TABLE2, LSP_TABLE3};
  /**
   * Adaptive gain rows of 20 floats: 85 rows for lags below 58 and 170 rows from 58 up, matching
   * the limits checked in unpackFrame.
   */
  public static final float[] GAIN_TABLE_LOW = new float[1700];
  public static final float[] GAIN_TABLE_HIGH = new float[3400];
  public static final float[][] GAIN_TABLES = {GAIN_TABLE_LOW, GAIN_TABLE_HIGH};
  /**
   * Pulse amplitudes indexed by fixedGainIndex (0 to 23), stored as unscaled integers.
   */
  public static final float[] FIXED_GAINS = new float[24];
  /**
   * Cosine over one full turn at 512 points; lspToLpc indexes it with LSP values below 256, that
   * is, the first half turn.
   */
  public static final float[] COSINE_TABLE = new float[512];
  /**
   * Combination tables built by buildCombinationTable for 15, 30, 60 and 52 positions, with 4, 6,
   * 8 and 5 rows.
   */
  public static final int[] COMBINATIONS_15 = new int[60];
  public static final int[] COMBINATIONS_30 = new int[180];
  public static final int[] COMBINATIONS_60 = new int[480];
  public static final int[] COMBINATIONS_52 = new int[260];
  /**
   * Packed source data for the static tables, read by the static initializer as 3869 two-byte
   * values.
   */
  public static String tableData =
      "L{R\261^Jjvvp\200\257\215h\2264\243\314\254\206@@@@@@>2:\344;8=#9\316:\332=m8e7\233<\223"
      + ";\3368\252<4;\3076\252<\314:#:\343;%:M9Z;\0059\3527D<7:\3377\335<\231:\2055u<\036:\021"
      + "2\261<\2318\2310\241?P?\347@\036=\253>??\240<^>n>\235?\204?\234>*>\352>@>\241=\341>A<#@P@S"
      + "=tA\266A\351<t>\346@5>&>7A:=N=\324?\255G\343=Z<\344Je?\252>\340J\320AqC\260G\342@\273B\033"
      + "J\016>\344B=L?B\252@\035L\372?\216?\021P\273A\311EXOBB\372F\346R\001@\177=\370D\015?i=d"
      + "F\350@\354>\361G\265?>@\030GEA\241@\277H\335;\210@\374@K=??\365=\225<s@\036=\272=\330<\365"
      + ">\274<\212;\347>\331:\251=\321=\177:\312;\031?\216?\023>s@c?7=\257?h@\277;\012@\237<\212"
      + ";\274B\210:x:jA\001?\310=\177BD>\320<\177B\027>\306=2C\015<'=\332B\344<\037=MEG:|>\354"
      + "F\244>G;ZFG;e9\352E<<8:{=\261;\301:0<\011;\2779\270;\334:58m9\232=\322:=@y>i9\365A=;\034"
      + "9\036?\265<\3277\324=(9\2148[>\3247\3323\256:5;`8\2474\350;\2015\3674\031@\347?L@\224A\235"
      + ">\244?g?\030>\340B\270@#=/A\325@\204>\301>\205@\347=\022=~>-<\352?2>\341;\377>\177A\225"
      + "?\370>\037B\233?\326>fA\202?e=\267@\363>\003<ZA\002>\035<\134Bk@\003=3CPAP<\001?\254>\300"
      + "<\357@\222=(:\363@.?\224:\366A\346>48\017Ai=_7!?\321<\037=\352@A=\244<h?\275<\016:->\367=7"
      + ":\042?\251<68\026?\343>\3409n=\010=\3008#>C<\2237\271A\020<\021;^@\217;\3239\003?\210:\367"
      + "7\365?|>\2466\305?\200<\3775F>=:\3324[?g@D;\262< >\373;}>\325<\002<\276=\253;\322<\200"
      + ">\276<l:c=\315;\2719\206<\271<\003<\351=\223<\003:\037;\027<\201:\303A\371@Y<\361B\317?%"
      + ";\243D\307?\322=\177C\230@=9\271A\337A\324??A\202C\307>\262B\336A3>\034CcB\217=\336D\270"
      + "B\217<\022B\015@\367A\311C\231A\275@\252B\241@~?%CX@\006>\373B\037Ce@\230D\266Cl@\216DD"
      + "A\256>\034E]B'?SF\217B\215?\361C2B\277?MC'C\004>\011E\034D\261=\331C\034A\245B\306D\013"
      + "B\333B\353D\314F]C\276E\260G\037A\035D\262BU@:E\335C\300A\307F%D\236@\243D\230D\202CbF|"
      + "C\216D\256C\351D\311AWF\367D&B\353EzD~@cE\313ElA\354E\324E4@hH|Fz@\231C7B`D\006D\241C\335"
      + "D/DFEfE\015EOCUGYEkD8G\265F\374D\025GKGEF\331C\232H\245E\227EUH>G\213B9KoIoD]@t@\343?\364"
      + "@&Au>T?\371B\253@g?fC\230A3=\262B ?q=)D+@\333>`E\004B\303AFDy@\246AuFx?\212B\263F\235BV"
      + "A\221B\303A\010B6B\336B\011@\012D\246B\322B\244D\253B\332B\356D\007D\260?\275A\271BM@j"
      + "B\004C\313@\227E\020DKA\360H\205C\310@\311C\025Et>\201C6D\260<\371GAD\036=\021Ai@\006<\356"
      + "B\355A\376;GB\270Cz>\257= @\355=O<'@\320>\214?7CD?\315?ME^=\242>3A\266;=?3B\277<\311?\357"
      + "D\261;C>y@\336:\275=pB @\354@\230A\323A\302@?B4>LBJC\316<\202B\323E\254>\265AmE\200>\334C@"
      + "GU=\333C\211I\263A\375?\306@<B\265?\351B\023A[?CC\246A\010?\314E\245B5@\364DcBTA\330E%"
      + "C\363A`GNEmC\042I\034C\274D\003K\017E\265F|M\216D\267FPI2GzE\331J\326?6@\306C*@\332A3EkA<"
      + "CXD\235A=E|F\220B:C\236F\210CSB$IPCZF\377ECA\021H|F\274?\310E\353F\215>\276G H\271C\273"
      + "D\011HBA\010E\010H\311E\025ECD\371E\265F\244E.F0F\012FPFdF\342H\235E\255H\216D7G\347I\255"
      + "D\237E\225K\214E!H\336G\363F\227H\134G\336H(F\365H3G\213I~I\023G\341KqKVI\032I'M\311G\033"
      + "MuP_J\216C\204J\253H1F!J\025IaE\307L=K\237IrL\202LvJ\243P\240O\352DXF:GZD\032H\177H\000E("
      + "H_J\034FeI\373L\202H\366I\211J\036A\340F-J\320B\025I`L!D$I\205O\312HnH\034M0G\033J\330"
      + "Q\360E}M\363OdD\000O\217SzF\335R\371W\274@@@@@@7\376:*@\2145\344;B:\3504!<\004>\3431\134"
      + "7\262>\3430\326>\324>\1775\233.\2641)2\231-\2449p?\015=L@\224?\247;\231A8@\254:\266D\317"
      + "<\375<\300A\306=\0079\232@\227;\3018&C\3458\0366MA\3338\0168&E\3536\2729\365CM5\2056\223E_"
      + "<\224D$A\0359\343F\330B\232;\216B\251AX9wA\311B\204:HDuD\3577\313?\237E\3006x;\001I\203"
      + "2\276?\221E\263:\313?\336<\3657t?\217;\303:o=j:=9*>79p8\365<\0138\32772:T6\0345\035;\312"
      + "4\023@\352@n<\015?\177?t;\301A\206?|:DCLA\211<\020@\011A\261;eB\312?o;\034D\270?1;\200"
      + "D\363>=8\365<\306=\014:\252=\302<\3548\277@\361=]:\362>;=29\276@\016>\2517qA\222=2<\012"
      + "A\345;\371<OB==\341:\300Cy:18lA\245<\2678)?\006;`9\014=\354:\2448B?\367;\2717\374?\315"
      + ":\3325+?\2409\2058\240?:7\2544\266=\2679\2275\025=\327:\2233n<\2138]3\042<\024FHG\3218\002"
      + "B~G\020:\211D\264J\2315\305F\024E\3546\212H\001I\033COG\266E\333B\205J\272E\240@,H\325"
      + "G\235>{K\277HI=\226H\302JE:\002L\301M@> ?\210AF@\271?\253?\211B6>\244@\016DN?tC\225Fi>w"
      + "B\374C\351=\300=\011E$=0<@?_=1>\225=\014;\371>\364=Z>\337?\206:8>u@\2248\003>\134>.9.=eCy"
      + "6\307?VA\2769\206Ae>16mA\351=\0145\031CrA\020>\332@\266>\311=\333@\006<\326=\216B\353>\374"
      + ":\370D\303?\230;\373@\301>\374;\240B\243<\346A\361A\302>\314?\310A&=\306@*C\223=\311B\232"
      + "@\300@nD\213A\332@\337B\013?\257>\230D\356?\353=\357E\256A\257>\332F\323A\252<|F\357B\256"
      + "@mG1C\201>\301K\212Be>F@GA\321@t@\210CkA\337BvB\334@iA\023D\002@\302@\204C\375?\205?'F\261"
      + "?\331=\253AD@\026<\243?\342B\244>\377>\232C\005<,=\240F7A\320=\237CKB%=\355F\243?\237As"
      + "B\321>\302C\204C\247<\022A\320D\007A\254B\236D\037@y@\213Fc@\327A\027H/?\357C=E\036@#E\376"
      + "D\211B\322D;F\265B\330E\006I\211AG?\301A\374AH@\231C\011CZ@\353B\200Cu@\372D\012A\324A\016"
      + "BEA\223C\326CZE@E\317@\004E\355G#A\255F\217E\011B\340I\232F\354A<CfD\026B}B\011D\306DvEE"
      + "E\334D\020F>D\344D\265B=B\303C\240DHC]D?C\304BsGcE*B\341IHFHD\251L\350E\375DZFzG\331Ef"
      + "G\004I\235G*HLM\022HIJ|D!?\312@\212F\377@\002A\345H^?\016>qC\012B\360>\220D\275C\370?\322"
      + "D&D;=\265E\252C\341A\321G\350D\317@(A\327=P?MC\233;\342@\354?]<\344<`<$;\251:\334@H:>>\274"
      + "A\2419K;3=d>\263<\031<\353?$:\002;s;\2118\231<I;\3336Q:\2249A5\2338\3356\3203{<\2529\343<1"
      + "=\3747\325=\206;\3676\004?\340:\325:W@G9\0147$=\250:\1775\214<06\3663\363?\0104\0307\024"
      + "?\2272\0011\304A|;\250<\306=\3328\250;\033< >\025:S<X=\3008\006:J:\222:@;o8\3368\2359d"
      + ";\0028\2777\366=R6+7l:\0236\3235\317;\3466R2\275:\0034\3530\305;\2707\216:\317<W5l9\033"
      + "9\0065\3578\206:B4Z5\0007\2207\254=\2355I4R;\3628h4(;\2368\2042<9\2419\2152V>G6a0\2408\341"
      + "6#5\2227H2\3206\3373\2658h2x277y3e.\242>eC\365@\333?\253E\225Ba=KF\254D{?gHEE\211:\247H="
      + "E\366A/F\275BQ@JG5B$HbG\252C\022KOH6C\317C\212CYA\344D\007C?C\237D\025A\003CLF\020B\004Cv"
      + "E=A\134E\250H\227B\241FBIAB\262B\134I\200D\343C\373JZD'?9LlD\253B\026M\247F\002A\354J\356"
      + "F\260E[K\354D\017G\032M\003G(E\020DJF\271C\247D\366H\263DLGOI\204D\021GPF)E\025FeI\134F3"
      + "D\000F\211G\212E\010G\252I\021A\021J\324J\030CCNvMJG\215JgJ\177KIJ\371I\344J\216I\307FqHn"
      + "K\332E\134G&K1G\017M\244K\240GXQ\370K\336H\221DVJCHfE\223M*INI\017G\243K\350G\212IBO\322"
      + "L\010K\254N\242L\212M,H NHO\300KFI\277MiK=G\313R\245LRJ\205P\274O\322R_O\030N\220O\003"
      + "T\026Sp@@@@@@@@B\231B@=\042A\216A\354D\177>\134?\274B\314B\256>\271=\004A\272C_@\315<\344"
      + "DPA\331@\260=\026D\243B\336?\365<\361E\315A.>\005;\371CSC)@\262>tC\034F\310@\030=\227C/"
      + "D\031?\274;aDqA\317@\372?;D.@\001=\212?\277A\205@\004@s=\277C\235?\005A\236>vD-BwB\212"
      + ">\346E<C\265@\022=;G+C\351@\261<(E\247DhA\216@fG\354E\374A\013@\305HND\342?\336?\307JQ"
      + "E\345A:>\313IFF\322?><\200K|G\323B=@\312M=IxB\311>\242@\033@\360>\262>\013A\362?\362>\215"
      + "<\320>\350AmAI=\030<\255A\026B\321>\304A\343>\220?\235>{A\237<\207@H=\016CU?\025@T<\202An"
      + "=\356>\340;\271DP@\254=\244<\244Eu@\022;\1779\301A#B\215>\342;\314C+Cx<\036;\240B)@z=\363"
      + ":\235A\232@7<\2559\255ANC\134=p8ED\370B\022?b?\177E\016D\334>\244=\240F\372@\363?\373=7G?"
      + "C\234=\246:\276?\256@\036>'<\033?\203@\232?\316:%?\250D~?O=D>\211B\035=\347:*<\377?\231"
      + ">\341=\347<\350>\232>\245;\035=U>\335=\3729\324<\373@\022<\254;\31088@`<\3229\251?\020?)"
      + ";\306@t>\342>\2479\310>\324AI=h<\346=\377A\012?I;\313<[B\363>\2518|;\267?\376?\330=\177;_"
      + ">\221?\343;\2318\014@\013=d<X9\243@J<\0008\0128%A-?\300:\2449XA(>\0119~6T=\263=,;\302;\254"
      + ";\002>\0379\226:C=\205;\213;\2009Z;8:w7&:M=o;|7[5\030@L=%:t;\325?\030<\2617\006>\207>i"
      + ">\1347e93?\263<d4\2029\207977\012=\371A\226:\3315l>\276?37\3725#;\213@\2107\3353\241<{"
      + "A\3064\2733\134=\323B\2750\375/\026<\337Cc:9<\363>\311=\034:\270;\257>Y;C:\3109\246;=>\236"
      + "8^8\313;\234;T:\2667\2228S?\3007-4\2125\273>\012<\212;<9>@\3719\360<\2557\243=\033@S<\013"
      + ";\307A\240@\370;\251:\364=\315=\035;\0009\303<\261?h:b7\253<\214<%:&6\372>}<\2448\3375T"
      + "=\230=\3509\3621'<\3136\3506`A\177Ao4\3447\021>\012B}2\2747\343@q?\3177\211>\200B\343?\256"
      + "5K=,D\017A\0375\304>Z?xB\2432{<u?zB\0001\305@\355A\235@>-\302:\231?\036C\260CI>@@\262?6"
      + "D\042?\376A\372?;B\234B\245A\004>\340D\010CIB\343<J:\344?\361;\210?R6\353?/;\273<\016:`"
      + "=\237;\323;\0348\200<!8k8\2138K<\042;\024?\3273\312<\2758'?~?\244<\312A\312>\002>>:=Bg"
      + "@\012=(9\177C\316A\213<\361;\353C[?\235;\255;\330B\013BG;\010:\031F\325B\334<X8\277@\240"
      + "@\023:q7\334C\177@\356;\315>\312A\336?<:S:\331A\314>\340<LA\367?\005<y8,B\002>\210;:8\215"
      + ">\367?\036<\0056\2309\014?\251=\3427\317A\266>'@\2144|@'?1=\216D\220BvB\021@\021F\325Bt"
      + "A\277@\242G\252B.CX?\337Bl?\000Bq?\343C\254@\342C\321?*C\001B\343EP@\314B4>\264C\223B`"
      + "A\250>\021E}A\314C\256?*E\370C\237>\013>/B\302?\277=\222?\356C\212A\006?;?\021DmC&?\342"
      + "C\007D=Aj>WA\301E\001B*>\317=sEu@2AY<_F\376C\334A\020B\231FgE\240?F@\016IcD\327>\212A\271"
      + "=\353>#<DCS<*>!>v>\246@\027Ag=\363<\344?\307C];\251@\272>\213A\022:x?\307A\257C\334@*A\203"
      + "CB=\025@\321@^C$@Z@\202C\221@\235?\257?\313D-A\032>\261:iD[@\032>F:\322B\366C\042@\230"
      + "B\250@G@\216ApDd@t?\002C\203C\201A\006B\311E\217<>A\020@o@\235=\002D\357?\031A\273@\262"
      + "?\336A(A%B\027@4B\236B\370?\364A\007B\337Bb=\013?3@\321Cs>\310ByA\000D\250@\032@\272AI"
      + "D\317@&B\042C\344C+@\312A\035@dA\002A\324CS?\367C(A1D+A\303D\017@Q@\017@\003?\361BrA\246@u"
      + "?\242A-A\303A\036@\375B\346C\177B\300Bn?{BKB\245@yA\355C\276CA@\257@\203D\326BxA?D\032Cx@;"
      + "C\210E\313DrC\240A!C\334E\002B\335B\024FCG\227B\316FvA\375A\221D\227B]A\030E\315D0D\206CZ"
      + "B\037D\217B\334D_C\237D\350C<CJD\221CfGFD\134E7FsH\247C\261FPD1A\307B\026C\250GTB\231E\375"
      + "AXC0B\250E\273B\201GKD\034F\262EbD\274DpEQF\305G\267DBHmDTH\203D\345F\254G\351J[E(@Y>\005"
      + "?7?\326Ab>\355A\354>\204?\374<1B\037CD@5=\025A\024@oA\216<\301Cn@\322@+A\260<|<\201?uA{"
      + "9\042;\177Ca@Q>,>\336C\276>Q<+=\305B\014Ac;\233>\333Bp><=c?>B\347>D:\253@\023?\015?\002"
      + ">\224BmA\202=\302?mB\246<\322;\037?\354?\371>\274:\271?\231>\002=N9\032@\026=%:\2658l?\344"
      + "<-?\021<\350>\345?A@W;\205?\223A\200=\256>Y<\303A\241<19\015=\370A;:\264<\345>\306A\371"
      + "7\021:m?\267A\367>\377:\226:8?4>\3317\377=\027?8<\0018\3029'@`<J6\211:\361<\225>e>\011"
      + "?\227?T<\265>\226AT=\335?\340>\260@r=z>\226<B?6<g?{>>=X=\001=\335<\236<=>\266>5<8=\334"
      + "<\225?@:\376<\036;\336<$9\036<\007=NB\010C\254@\315@#C\025E%@\225@\274E\366D\014C\023?\031"
      + "F\006C'E\011A\370H5D\234CAA\370I\010E\010D\031A\244I\352G\265FVCjC\325D\256B\237?\272A=GQ"
      + "CM?\305F\360E\042Bo>\231G5IMB\026?\245K\027J\264D\363A\213N\220L\012F(BSF\212GoC\243@\367"
      + "F.G\364FB@\241G^H\256EBB\323H\356J\006GZC\304L\363H\214F\373C$NqI`I\250E\355K\253M\375JGEf"
      + "@@@@@@@@@@C`E\030@\347?@>\356>r=\222A-JOAwE\013@\320CPC\340D\033?\363ASM\002D`;Z?\303?\030"
      + ">8A\275S\343@\312A\214H\347JNE{N\245K\203<\311C\2429\331E\264H\242H\373A\231C\356@MQ\273"
      + "M\035<\034=\261=l@>@2W\341I\336B\2629\217W)Q\021;\033>\342E\257_qA?>\253L\210=/B\240I\042"
      + "OfJ]=\217K%U#>\254LcBAE\23616,\006I\344W\272D\223>\272G\351R\345J\016I\200R>0tF\3018\351"
      + "E\343F\345a\262J\334cs<QB39G5\231]\274EEC\352M\234N\235C\262O\022D\362ISG>=O@\272g\266"
      + "B\233A\0018)i\002O^=1<\223IpS\371N\202J\2158\351C\134Lme\241>\2549\215G;7\020f\032O\341"
      + ")\264=\3260\357A\1343\355A\276R\314_\20370H\326<\335K\007n\3269\265C\363,\373>\220Z\245"
      + "N\373E\210@\330e>P\3078\270E\022I\020@\001c\211T13\364aPK\134@LBeH\224H\2355\026[>c\226"
      + ":\372?LAVs;D\013?\2378\245`YX\275C\3256A8.HM5cW\350g\212^\323c\0112\357I\351:Z:\252`\271"
      + "e\2054\265F\232KC/\251UOa!J\004@\315x\030B\362AA?\320n\3428\375GN<~<\314N\320G\376H\030Q("
      + "L{;\243B>B\020w\037?h.\037R\032g\300FaM|>\200G\314|'8\016B\321/\023GtO\272U\315X\214B\031"
      + "7Ey\343N\211<\210:\327V\351t[3\377E\200R\246e\375Dq6\235L\012Gs1\030p\306Z29)E\331I\232"
      + "I\013E\244b\2149\220r\263V;7\253C\037z H\256;cC\316>PRo\134\327StB\2122\013D\3477\344T@"
      + "t\372:\266:F<\017_?e\340:\2243\234B\237F\3407\006l\035L\3038\321<\373e\017[\321@\025=\261"
      + "\202\267B\254>\300S @c25N\316ah<dE\3565\300z\377J\272,?4&?\013U\267Y\273LDz\0354\336GR<uE_"
      + "T+knH;1\372O\003U3RJGWG\2707\355J\002.\253r\217]HU2==L\323/\013R9Gn9\223D\263\201#B\014"
      + "G\3720;g\202n\2166\2045\030k.lY1\001E\367M\262C\313J\345cJNv?\302\204\232M\3318mD\2028*DX"
      + "7\314O&\177\320d\312qd8\345C\002=\327F\354P\247\134\033X\377C+5\000U7\203\3366\017B\220"
      + "D\373<\356D\3518\272~\270O\3177:l2?-Nf<.:\366~\034\134\2169\277/d>AZRm\321RY^(Q\015G\321"
      + "G\235[\275M\252K\327V+`Db~V9c\030_\367O\236M[@@@@@@@@@@CH@\024B\013B\336CiEPEd?\230>\000"
      + "<\021=\363B\350I\356At=\354=a>Y?;K\304A\024DRF\002DlA\215B\262A&<?O*KI;\355E1=A?\304P DB"
      + "I\271D3M\257?\345;\262;]C\017@\355O\007G\025G\134B\270EjHNDG>\201Sh@4>\0058J?p;\362A\017"
      + ">\200VUR\303Jh8\370C\2309.G\246M\015@c?&H\2415\265GqO(I\313Fn<\364M^W\032;\035='D#C8K\014"
      + "H\342E\345HsH%O\006M\0154\012A\320;\346a\204I\266;\343.\0228eO\2106\331H\022F':\231P\320XP"
      + "=KFz:\211DK[ZG\300=\016R\254O5=\361I\265FPb\212<\231A\242:\260R\037.\361@i:y4\240HjD\350C."
      + "F\255R5I\222V\220E\322?\342E\206:\373D\203F\273b\373Ayf<C\324>\303<\030@\230Ib;9?HO\230"
      + "Y\224XV;h>\357N\230;CQY?\2745$F\345SAJbL\037O\250E\011B\352PwB\260CoQ\305H\3652I>\327S|J'"
      + "R\2326jN\017a\357A{I\341=\215K\355f%>\233;\3128\302@\2503\3122\356.\3502!9\274G~[[E\326@j"
      + "e*L\234<\210C\313F\207CQKnP'L+Z\321M\230H\363F\3223\257M\303OzA\254^\3415\360(22\2766\237"
      + "8\342P.1\302D\255^\351M\263?iPdKL@B/\314/,V3ap8<E\2409FL\207M\333M\032<'Q\311K]_]N\257"
      + "*\010O\312FB@\326[#HALYB\252]\240R\271?R2\023K\3254{^([\3448sI\313<\237;\347e\015PjG\356L-"
      + "g\2452\371Hy?\320:\350b\344R\026H@5\033A\3668\021X\225\134\242M\276Bic\347S\222*d=,=\251o&"
      + "I\377<T7\014Ee:[l\341K\365D\3515\267k;T==EI\245>ik\207@\013CN8\361VulZ5\332E\2111\210Wg3+"
      + "S\361T\2346Ne^W\2216\270G\310,\335M0Q0U\304M\273F\0215&O\317j\32391C\243>x=iMinn]\257I\266"
      + "G\306E\275F\177DQ=a?\262s\331E+_NZ\231:\234<PJ\341-\256:\335Q\352=\376)\333L\324W\232Wc"
      + "I\2765\277A\271E`v\332:\202B\3452\325Z\262Az<\313VvL\243b\2067lJ\267K=U\365E%U_?\303#f4*Jc"
      + "s\354AOGAB\330>*z\266C\367=yChF*a\022V':rK7FCG\020=\042e\250BBwC>\375C\300<\305C\274@\336"
      + "T\265kq9\3759\364JD/xp.V\216SY%bB\244W\035R\321K->FI\243e\331Ej=Nr\250Q\3007\377E\377P\337"
      + "E\004S\377I\231K\240:\345BWE\311yL<[T89pO3;lN\351Ft3'x\217N\263;\255@\024_ud?20G\031C\230"
      + "H6=\315[R[QIu/\345[:^CMkA\236Q)v%1UD\0023\220M\013A\033H\231m\3774wOLF\375`8T\311<\263"
      + "L\274|\3306`DjC\3772\026e\321e\2119_]\327nT-SL\3649\231YIF\372F$/\341W\2776\314o\301S\356"
      + "EF7\0167\210:\003\134\216d>8\207DF[\272P\307FOLETAn{>c9kH:3@N3Waf8;+N%V\226-\0062\354Vj"
      + "E\2041\350s\242[Z9\246H\2471>[eo\243;x4\367e\357hd5\230C#XaH\310BkG\001Y\375>TA\307\203N"
      + "=\227@0q\224U\2105\372K\0035\2711\024=*M\267[\232Z\237+\311WM_\353N\202R.XMZVPC;\016IlDw~#"
      + "@2<\317F\332>*@#;1F\244\202q}\342:\222B~=\345?\325I\246<\374s\350_y/\226L\260x`28H\01787"
      + "9\236\202\364I\010=%=\272I\207<#5\270x\323UG5\275I:.\230e\245i\337/T.\0219\307SP\134\017"
      + "2\226\134-f#J\3054\245Z}1p^{J.M\341T\317fjM\307Dm0\275D\0335\366\201\304G\217A\214J\303KT"
      + "LaV\217R\021QNK\300\134jNkD\311v\200O\257=\2416?MZ[\315V\027K\261`\372-\2067\261rfc\036"
      + "0\365F\221,/szV\307>\215P{^\343;^@\022[\002+\3556\241_(x\0270\374Gd9\025A\233>05\221~\337"
      + "'\211EpS%,i]\001L\026.\243ljkQ5\001U\377\205\3751\226D\316=97\350>\230{\374S49\320H\0333_"
      + "I5\200\363<)N\207G\2532\034X\307p\036_\264H-'\017TRW\263>\2767M]?|[5\235J\031;\253O\320sW"
      + "I\0148\351F+5\304\201\201GiD\134Q\317|\337E\3730\200K\002I0[y]\307G\014+\3478\365bIh\257FM"
      + "/fa\201C\321]\2735\235r\301;}I\320F\035X\337Y\201PdL\237L\230V\2011\014R;\211\042:\011Cj"
      + "b\314^\370B\3160a)\020G\203J\212dLC$d8K\305o$hr>O0\3314\351FPzSf2>PL\353`j]\342MmH\247"
      + "\032\241@|M\355T/g\346%f6G*\3727\255!\2372\353;\313RVul^\031Qz)\022_\2060\250N#V[mOH\333>|"
      + "\134AK\2424\336M\3350\303u\253^\343G\263C>b\362_du/e{E\334F\214F3ut+gU\2127iF\373T\361"
      + "`\366b\350^NY\312@A@B@C@D@F@I@M@R@Z@f@w@\220@\263@\346@0A\234A6B\026DZE-H\321L\242Q&Y\037";
  /**
   * Frame length in bytes for the rate index chosen by selectRateIndex; initCodec copies it into
   * frameSize.
   */
  public int currentFrameSize;
  /**
   * Frames still to be faded in after a reset; encodeOutput scales the first nine frames by 1/10
   * up to 9/10.
   */
  public int fadeInSteps = 9;

  /**
   * Unpacks tableData into every static table at class load; the sizes read add up to exactly 3869
   * values (10 + 768 + 768 + 1024 + 5 * 255 gain taps + 24), so the order of these loops must
   * match the packing.
   */
  static
  {
    // tables are packed as pairs of bytes offset by 64
    byte[] raw = new byte[7738];
    // One decoded value per byte pair of tableData.
    int[] values = new int[3869];
    // This deprecated String.getBytes overload keeps only the low 8 bits of each char, which holds
    // the data because every packed char fits in a byte.
    tableData.getBytes(0, 7738, raw, 0);
    for (int i = 0; i < 3869; i++)
    {
      // Each byte has 64 subtracted and is masked to 8 bits, then the high byte is shifted up and
      // the cast to short restores the sign. For example, bytes 65 and 66 give (1 << 8) + 2 = 258.
      values[i] = (short) (((0xff & raw[2 * i] - 64) << 8) + (raw[2 * i + 1] - 64 & 0xff));
    }
    int index = 0;
    // gains[1..5] hold the five taps of the current row, for building the products; entry 0 is
    // never used.
    float[] gains = new float[6];
    for (int i = 0; i < 10; i++)
    {
      // Scaled by 1/128.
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
      // 85 rows for the low table and 170 for the high one; each row holds 5 taps, their 5 negated
      // squares and 10 negated pairwise products, but decodeAdaptiveExcitation reads only the
      // first five.
      for (int row = 0; row < table.length / 20; row++)
      {
        for (int k = 0; k < 5; k++)
        {
          // Taps are scaled by 1/16384.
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
      // Fixed gains are stored without scaling.
      FIXED_GAINS[i] = values[index++];
    }
    for (int i = 0; i < 512; i++)
    {
      // Entry i is cos(2 * pi * i / 512).
      COSINE_TABLE[i] = (float) Math.cos(2 * Math.PI * (i / 512.0));
    }
    // Math.cos does not give exactly zero at a quarter and three quarters of a turn, so these two
    // entries are set to zero.
    COSINE_TABLE[128] = 0.0F;
    COSINE_TABLE[384] = 0.0F;
    // Sizes match the pulse modes: spacing 4 gives 15 positions and spacing 2 gives 30, while
    // spacing 1 gives 60, or 52 once the 8 pulses of the first set are skipped.
    buildCombinationTable(COMBINATIONS_15, 15, 4);
    buildCombinationTable(COMBINATIONS_30, 30, 6);
    buildCombinationTable(COMBINATIONS_60, 60, 8);
    buildCombinationTable(COMBINATIONS_52, 52, 5);
  }

  /**
   * Creates a line over the given stream with fixed parameters and starts it before returning, so
   * callers always receive a started line.
   */
  private final Object openLine(InputStream stream)
  {
    Object line = super.createLine(stream, (byte) 2, (byte) 1, (byte) 1, 8000.0F, 8, 1, 1, 8000.0F, true);
    super.startLine(line);
    return line;
  }

  /**
   * Picks the frame length used for reading input; initDecoder must have filled frameSizes first,
   * or this yields 0.
   */
  public final void selectRateIndex(int index)
  {
    currentFrameSize = frameSizes[index];
  }

  public final int getFrameDuration()
  {
    return 30;
  }

  public final int getFrameLength()
  {
    return 240;
  }

  public final int getFrameSize()
  {
    return currentFrameSize;
  }

  /**
   * Builds k rows of n entries so that row r, column c holds the number of ways to place the
   * remaining k - 1 - r pulses after position c. The last row is all ones, and each row above sums
   * the row below over later columns. For n = 4 and k = 2, row 1 is [1,1,1,1] and row 0 is
   * [3,2,1,0]; decodeFixedExcitation walks these counts to turn one index into a set of positions.
   */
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

  /**
   * Turns the ten LSP values in lpcWork into ten filter coefficients, written back into lpcWork.
   * Each value is mapped to -2 times its cosine. The even values then build one fifth-order
   * polynomial and the odd values another, by repeated multiplication with quadratic factors, and
   * the coefficients are combined from both. sumPolynomial and differencePolynomial are shared
   * scratch space, so calls must not overlap.
   */
  private final void lspToLpc()
  {
    float[] p = this.sumPolynomial;
    float[] q = this.differencePolynomial;
    float[] lsp = this.lpcWork;
    for (int i = 0; i < 10; i++)
    {
      // The LSP value is a position in COSINE_TABLE units. decodeLsp keeps it within 3 to 252, so
      // index + 1 stays inside the table.
      int index = (int) lsp[i];
      float c0 = COSINE_TABLE[index];
      float c1 = COSINE_TABLE[index + 1];
      // Linear interpolation between neighbouring cosine entries. For example, 10.25 gives 0.25 *
      // cos[11] + 0.75 * cos[10], then multiplied by -2.
      lsp[i] = ((lsp[i] - index) * c1 + (index + 1 - lsp[i]) * c0) * -2.0F;
    }
    // Starts each polynomial from the product of its first two quadratic factors.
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
      // Updates coefficients from the highest down, so that each step still reads the previous
      // factor's lower coefficients.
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

  /**
   * Builds the four subframe filters by blending the previous and current LSP vectors, with
   * weights 0.75, 0.5, 0.25 and 0 on the previous vector, and converting each blend with lspToLpc.
   * The last subframe therefore uses the current vector alone.
   */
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
    // previous is overwritten only after the loop has read it; the next frame's decodeLsp then
    // predicts from this frame's vector.
    System.arraycopy(current, 0, previous, 0, 10);
  }

  /**
   * Rebuilds one frame's LSP vector in lsp from a 24-bit index and the previous vector. It reads
   * the band codebooks, adds a prediction of 0.375 times the previous deviation from LSP_MEAN, and
   * then enforces ordering. A bad frame ignores the index, uses codebook entry 0, a heavier
   * prediction (0.71875) and a wider minimum gap of 4.
   */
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
    // Bytes are consumed from the low end, so band 2 (values 6-9) takes the low byte; for example,
    // index 0x010203 picks entry 3 for band 2, entry 2 for band 1 and entry 1 for band 0.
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
      // Adds the prediction and the mean back onto the codebook residual.
      lsp[j] += (previous[j] - LSP_MEAN[j]) * predictor;
      lsp[j] += LSP_MEAN[j];
    }
    // Up to ten passes that clamp the ends to 3 and 252 and push apart neighbours closer than
    // minGap, splitting the overlap evenly. For example, with gap 2, the values 10 and 11 overlap
    // by 1 and become 9.5 and 11.5. If gaps remain too small after ten passes, the vector is kept
    // as it is.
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
        // Accepts gaps up to 1/32 below minGap, so rounding left by the spreading step does not
        // force another pass.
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

  /**
   * Builds the pitch contribution for one 60-sample subframe: past excitation around lag - 1 +
   * lagDelta is extended periodically into pitchHistory and filtered with five taps from a gain
   * table row. offset + 145 must be the start of the subframe in excitation, so the history being
   * read lies before it.
   */
  private final void decodeAdaptiveExcitation(float[] out, float[] excitation, int offset, int lag, int lagDelta, int gainIndex)
  {
    float[] history = this.pitchHistory;
    buildPitchHistory(history, excitation, offset, lag - 1 + lagDelta);
    int tableIndex = 0;
    // Lags of 58 and above use the larger 170-row table; unpackFrame has already limited gainIndex
    // to that table's size.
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
    // Each output mixes the five history samples centred on the lagged position: history[n + 5]
    // lines up with the sample one lag back.
    for (int n = 0; n < 60; n++)
    {
      out[n] = history[n + 3] * g0 + history[n + 3 + 1] * g1 + history[n + 3 + 2] * g2 + history[n + 3 + 3] * g3
          + history[n + 3 + 4] * g4;
    }
  }

  /**
   * Fills 67 entries: entries 3 and 4 are the two samples before the lagged start, and from entry
   * 5 on the last lag samples before the subframe are repeated until the array is full. For
   * example, lag 40 gives one full copy (entries 5-44) and then 22 more samples from the start of
   * the period, ending exactly at entry 67.
   */
  private final void buildPitchHistory(float[] out, float[] excitation, int offset, int lag)
  {
    int start = offset + 145 - lag - 2 - 3;
    // With lags up to 143 and a subframe start at least 145, start can fall to -3; entries 0-2 are
    // then left as they were, and decodeAdaptiveExcitation never reads them.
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
    // Samples still needed to reach 67 entries (62 + 5 - pos), taken again from the start of the
    // period.
    int remaining = 62 - pos + 2 + 3;
    int end = from + remaining;
    for (int j = from; j < end; j++)
    {
      out[pos++] = excitation[j];
    }
  }

  /**
   * Adds to each sample of the 60-sample subframe the saved samples one, two or more lags earlier
   * within the subframe. For example, lag 25 adds saved[j - 25] from j = 25 and also saved[j - 50]
   * from j = 50. It works when in and out are the same array because the additions read only the
   * saved copy.
   */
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

  /**
   * Reads count bits starting at position[0], least significant bit first, and advances the
   * position; for example, bits 1, 0, 1 give 5.
   */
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

  /**
   * Expands one frame into frameBits and fills the per-frame fields: type, LSP index, two lags
   * with deltas, four 12-bit gain fields, and the pulse data of one or two sets. A type above 3, a
   * lag field above 123, or a gain row past the table stops parsing with error set (1 or 2) and
   * badFrame set. decodeFrame then returns 0, which makes the decoder thread stop with an error.
   */
  private final void unpackFrame(byte[] data, int offset, int[] flag, int[] error)
  {
    int[] bits = this.frameBits;
    int[] position = this.bitPosition;
    position[0] = 0;
    badFrame = 0;
    error[0] = 0;
    int type = data[offset] & 7;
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
    // Only the bits of this frame type are expanded; for example, type 3 has 45 bytes, so 360
    // bits.
    int bitCount = frameSizes[rateIndex] * 8;
    for (int j = 0; j < bitCount; j++)
    {
      bits[j] = data[offset + (j >> 3)] >> (j & 7) & 1;
    }
    // Skips the three type bits already used from the first byte.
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
    frameLags[0] = lag + 18;
    lagDeltas[1] = readBits(bits, position, 2);
    lag = readBits(bits, position, 7);
    if (lag > 123)
    {
      error[0] = 2;
      badFrame = 1;
      return;
    }
    frameLags[1] = lag + 18;
    lagDeltas[3] = readBits(bits, position, 2);
    lagDeltas[0] = 1;
    lagDeltas[2] = 1;
    for (int sub = 0; sub < 4; sub++)
    {
      int gain = readBits(bits, position, 12);
      pitchRepeat[sub] = 0;
      int limit = 170;
      // With a lag below 58, the top gain bit becomes the pitch repetition flag and only 11 bits
      // remain, which allows 85 rows of 24 gains; otherwise all 12 bits give up to 170 rows. For
      // example, gain 2000 splits into row 2000 / 24 = 83 and fixed gain 2000 % 24 = 8.
      if (frameLags[sub >> 1] < 58)
      {
        pitchRepeat[sub] = gain >> 11;
        gain &= 0x7ff;
        limit = 85;
      }
      adaptiveGainIndex[sub] = gain / 24;
      if (adaptiveGainIndex[sub] >= limit)
      {
        error[0] = 2;
        badFrame = 1;
        return;
      }
      fixedGainIndex[sub] = gain % 24;
    }
    unpackPulses(0, bits, position, rateIndex);
    // Rate index 3 carries a second pulse set with its own 2-bit gains, read with mode 4.
    if (rateIndex == 3)
    {
      for (int sub = 0; sub < 4; sub++)
      {
        fixedGainIndex[sub + 4] = readBits(bits, position, 2);
        pitchRepeat[sub + 4] = 0;
      }
      unpackPulses(1, bits, position, rateIndex + 1);
    }
    // The second set's 2-bit gain is taken relative to the first set's gain, kept within 2 to 22,
    // so the result gain + second - 2 always lands in 0 to 23.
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

  /**
   * Reads the pulse data of one set into slots set * 4 to set * 4 + 3: grid offsets, then a
   * combined index split into the high parts of four pulse indices, then per subframe the low
   * index bits and the sign bits. For mode 0 (divisors 9, 90, 9), a combined value of 1234 gives
   * 1234 % 90 = 64, so parts 64 % 9 = 1 and 64 / 9 = 7, and 1234 / 90 = 13, so parts 13 % 9 = 4
   * and 13 / 9 = 1; the indices for subframes 0 to 3 start as 1, 4, 7, 1.
   */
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
      // The high part sits above the low bits read now; for example, mode 0 subframe 0 gives (high
      // << 16) + the next 16 bits.
      long index = (pulseIndices[j + base] << positionBits[mode][j]) + readBits(bits, position, positionBits[mode][j]);
      pulseSigns[j + base] = readBits(bits, position, pulseCounts[mode][j]);
      pulseIndices[j + base] = index;
    }
  }

  /**
   * Pole-zero filter over one 60-sample subframe in place, with pole weights 0.75^k and zero
   * weights 0.65^k on the subframe's coefficients, followed by a tilt term. It returns sqrt(input
   * energy / output energy) as the gain to restore the level, or 1 when the output is silent; for
   * example, energies 400 and 100 give 2. The memories must hold at least 9 samples before
   * inputIndex and outputIndex, which point at the most recent stored sample.
   */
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
    // Input energy and lag-one correlation are measured before the samples are overwritten; their
    // ratio is the tilt estimate.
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
    // Smoothing keeps 75 percent of the previous estimate.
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
      // Both memories advance one step per sample, so the next subframe continues where this one
      // ended.
      inputIndex++;
      inputMemory[inputIndex] = samples[n];
      outputIndex++;
      outputMemory[outputIndex] = filtered;
      float result;
      // Subtracts a quarter of the previous filtered output, scaled by the smoothed tilt.
      samples[n] = result = filtered - 0.25F * outputMemory[outputIndex - 1] * tilt;
      outputEnergy += result * result;
    }
    if (outputEnergy != 0.0)
    {
      return (float) Math.sqrt(energy / outputEnergy);
    }
    return 1.0F;
  }

  /**
   * All-pole filter over one 60-sample subframe in place: each output is the input plus the
   * coefficients times the ten previous outputs in memory. It then stores the output after
   * memoryIndex, so consecutive subframes share one memory run.
   */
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

  /**
   * Writes subframe sub of the pitch-post-filtered excitation: scale times the current samples
   * plus gain times the samples one signed lag away. A negative lag reads earlier samples and a
   * positive one reads later samples of the same frame. With lag and gain 0 and scale 1, it copies
   * the excitation unchanged.
   */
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

  /**
   * Turns a chosen lag's energies into a gain and scale for subframe sub. It filters only when
   * cross squared exceeds a quarter of energy times lagEnergy, caps the gain at 0.1875, and scales
   * so the output keeps the input energy. For example, energy 100, cross 60, lagEnergy 100 give
   * gain 0.1125 and total 114.77, so scale about 0.934 and final gain about 0.105.
   */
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
      // Guards the square root against a total of zero or below.
      if (total < Float.MIN_NORMAL)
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
    // The stored gain includes the scale, so applyPitchPostFilter multiplies each term once.
    pitchGains[sub] *= pitchScales[sub];
  }

  /**
   * Finds the forward lag (later samples of this frame) with the largest positive correlation with
   * subframe sub, or 0 if none is positive. maxLag is what remains of the frame after the
   * subframe: 180, 120, 60 or 0. When the window lag - 3 to lag + 3 fits, only those seven
   * candidates are tried; otherwise the search runs from lag - 3 up to maxLag. Because lags are at
   * least 18, subframe 3 always gets 0, and no read ever passes the frame's last sample.
   */
  private final int searchForwardLag(float[] excitation, int offset, int lag, int sub)
  {
    int best = 0;
    int maxLag = 240 - sub * 60 - 60;
    int current = offset + 145 + sub * 60;
    // Clamping at 142 keeps the backward search within the 145 samples of history.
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
      // Ties keep the smaller lag, because each test needs a strictly larger correlation.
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

  /**
   * Finds the backward lag among lag - 3 to lag + 3 (lag clamped to 142) with the largest positive
   * correlation with subframe sub, and returns it negated, or 0 when none is positive. The
   * farthest reach is 145 samples back, exactly the history kept before each frame.
   */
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

  /**
   * Picks the pitch post-filter settings for subframe sub. Both directions are searched, the
   * energies and cross terms are measured for each lag found, and the direction with the higher
   * normalized correlation (cross squared over lag energy) wins, with ties going forward. The
   * defaults set first (lag 0, gain 0, scale 1) remain when neither search finds a lag.
   */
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
    // Sums in pairs over all 60 samples.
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
      // Cross-multiplied form of backCross^2 / backEnergy > foreCross^2 / foreEnergy, which avoids
      // dividing by an energy of zero.
      if (backCross * backCross * foreEnergy > foreCross * foreCross * backEnergy)
      {
        computePitchPostFilterGains(backLag, energy, backCross, backEnergy, sub);
        return;
      }
      computePitchPostFilterGains(foreLag, energy, foreCross, foreEnergy, sub);
    }
  }

  /**
   * Adds the pulses of one set to subframe sub of excitation. Set 0 first clears the 60 samples
   * and the occupied marks; set 1 keeps them and steps over positions set 0 used. An index at or
   * above its limit leaves no pulses. The combinatorial index is decoded by walking grid positions
   * through the matching combination table, one row per pulse, and each pulse adds or subtracts
   * FIXED_GAINS[fixedGainIndex]. If the repetition flag is set, the pulses are then repeated every
   * lag samples.
   */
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
      // Set 1 runs with mode rateIndex + 1, so the previous mode's count is the number of
      // positions set 0 took; 8 for mode 3, which leaves the 52 positions of COMBINATIONS_52.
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
    switch (spacing)
    {
      case 2:
        positionCount = 30;
        table = COMBINATIONS_30;
        // Starting at row rows - count makes the last pulse land in the table's all-ones row.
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
    // remaining is counted down against the number of placements available if the next pulse were
    // put later. For example, with the 4-position, 2-row table ([3,2,1,0] over [1,1,1,1]), index 4
    // skips position 0 (4 - 3 = 1), places position 1 (1 < 2), skips position 2 (1 - 1 = 0) and
    // places position 3.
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
        // The first pulse found takes the highest sign bit; a set bit makes the pulse negative.
        if ((pulseSigns[sub + base] & 1 << count - found) != 0)
        {
          excitation[offset + position] -= FIXED_GAINS[fixedGainIndex[sub + base]];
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
        remaining -= table[tableIndex + j];
      }
      position += spacing;
    }
    if (pitchRepeat[sub + base] == 1)
    {
      applyPitchRepetition(excitation, excitation, offset, lag);
    }
  }

  /**
   * Clamps each sample to ±32767, applies the fade-in factor, and writes one byte per sample in
   * the base player's output encoding: 1 gives the segmented mu-law byte, 2 the high byte of the
   * sample. Any other encoding writes nothing, and the count returned is 0. It returns the bytes
   * written and steps the fade-in once per call.
   */
  private final int encodeOutput(float[] samples, int count, byte[] out, int outOffset)
  {
    int written = 0;
    // Fade factor for this frame: with 9 steps left it is 1/10, and it rises by 1/10 per frame
    // until the steps run out.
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
          // Biased magnitude; for example, sample 1000 gives (132 + 1000) >> 3 = 141, which falls
          // in the 128-255 segment: 128 | 0x40 | (31 - 17) = 206.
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

  /**
   * Decodes one compressed frame at input[offset] into 240 bytes at output[outputOffset] and
   * returns the byte count, or 0 if the frame could not be parsed. Frames must arrive in order,
   * because excitation, LSP and filter memories carry over between calls; resetState starts a
   * fresh sequence.
   */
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
    // At slot 0, the last 145 samples of the four-slot area (960 to 1104) move to the front, so
    // the new frame again has 145 past samples before it.
    if (frameSlot == 0)
    {
      frameCounter = 0;
      System.arraycopy(excitationHistory, 960, excitationHistory, 0, 145);
    }
    // base uses the slot before it advances; slots go 0, 1, 2, 3 and then back to 0.
    int base = frameSlot * 240 + 145;
    frameCounter++;
    frameSlot = frameCounter % 4;
    // Saved filter states are loaded reversed into entries 9 down to 0, so entry 9 is the most
    // recent sample, where the filters start reading.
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
    // decodeLsp must run before interpolateLsp, which overwrites previousLsp with this frame's
    // vector.
    decodeLsp(lsp, previousLsp, lspIndex, badFrame);
    interpolateLsp(lpc, lsp, previousLsp);
    if (erasureCount == 0)
    {
      // Average of the last two fixed gain indices; for example, 10 and 13 give 23 >> 1 = 11.
      int gain = fixedGainIndex[2] + fixedGainIndex[3] >> 1;
      erasureGain = FIXED_GAINS[gain];
    }
    else
    {
      erasureGain *= 0.75F;
    }
    if (erasureCount == 0)
    {
      // Subframes are built in order: the pulses are written first (set 0 clears the subframe),
      // then the pitch contribution, which reads earlier excitation including the subframes just
      // finished.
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
      // The post-filter search runs only after all four subframes exist, because forward lags read
      // later subframes. It reads excitationHistory, which stays unfiltered for the next frame's
      // pitch history, and writes into samples.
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
      // Memory indices start at entry 9 (the last sample of the previous frame) and advance 60 per
      // subframe.
      synthesisFilter(samples, position, lpc, sub * 10, synthesis, 10 + sub * 60 - 1);
      if (postFilterEnabled)
      {
        float gain = postFilter(samples, position, lpc, sub * 10, postInput, 10 + sub * 60 - 1, postOutput, 10 + sub * 60 - 1);
        // The gain is smoothed sample by sample with weight 0.9375 on the old value, then scaled
        // by 1.0625. For example, a memory of 1 and a gain of 2 give 1.0625 on the first sample,
        // which is multiplied by 1.0625 again.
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
    // The last ten outputs (entries 249 down to 240) are saved with the newest first, matching the
    // reversed load at the start.
    for (int j = 0; j < 10; j++)
    {
      synthesisState[j] = synthesis[250 - j - 1];
      postFilterInputState[j] = postInput[250 - j - 1];
      postFilterOutputState[j] = postOutput[250 - j - 1];
    }
    return encodeOutput(samples, 240, output, outputOffset);
  }

  /**
   * Returns the decoder to its start state: LSP prediction from the mean, cleared filter and
   * excitation memory, unit post-filter gain, slot 0 and a new nine-frame fade-in. The decoder
   * thread calls it on each rewind, and startStream calls it before decoding starts.
   */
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

  /**
   * Must run before selectRateIndex, which reads frameSizes.
   */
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

  /**
   * Copies length bytes into the ring buffer, first waiting while there is not enough free space
   * and the decoder is still in state 0. The wait releases the lock so read can drain, and a state
   * change (for example from stopPlayback) ends the wait. It returns false if interrupted or if
   * copying fails.
   */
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
        // At the end of the ring, the data is split at the end: the first part fills up to 80000
        // and the rest starts at 0. For example, writeIndex 79900 and length 240 write 100 bytes
        // and then 140.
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

  /**
   * Hands length bytes from the ring buffer to the caller, or returns 0 when playback should not
   * advance. That happens when the line is inactive, paused (-15), prebuffering, or when the end
   * of all passes has just been reached. It also fires the pass and end events and moves between
   * states -14 and -13 as prebuffering starts and ends. It returns -1 on an exception.
   */
  public final synchronized int read(byte[] buffer, int offset, int length)
  {
    try
    {
      // The control thread waits for this count to reach readCallLimit as a sign that playback is
      // under way.
      if (readCalls < readCallLimit)
      {
        readCalls++;
      }
      if (!lineActive)
      {
        notifyWaiters();
        return 0;
      }
      // When playedBytes reaches passCount * bytesPerPass, a pass event fires and passCount moves
      // on; for example, with 24000 bytes per pass the first event fires at 24000 played bytes.
      if ((loopCount == 0 || passCount < loopCount) && playedBytes >= passCount * bytesPerPass)
      {
        fireEvent(EVENT_PASS);
        passCount++;
      }
      // End of all passes: decoderState 1 makes the decoder thread rewind and clear the ring
      // buffer, and the line stops being fed.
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
      // While prebuffering, data is held back until prebufferSize bytes are buffered, unless
      // everything left to play is already buffered.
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
      // Underrun while playing: if fewer bytes are buffered than requested and more are still to
      // come, prebuffering starts again and the line is paused.
      if (state[0] == -13 && prebufferSize > 0 && bufferedBytes < length
          && (bufferedBytes + playedBytes < totalBytes || loopCount == 0))
      {
        prebuffering = true;
        state[0] = -14;
        fireEvent(state);
        super.pauseLine(audioLine);
        return 0;
      }
      // Falls back to byte-at-a-time copying when the data is short or would cross the end of the
      // ring, since read() wraps readIndex itself.
      if (bufferedBytes < length || readIndex > 80000 - length)
      {
        for (int j = 0; j < length; j++)
        {
          buffer[offset++] = (byte) read();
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
      // Wakes a decoder thread blocked in write now that space is free.
      notifyWaiters();
      return length;
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   * Takes one byte from the ring buffer, wrapping readIndex first, or returns -1 when nothing is
   * buffered or a pass has just finished. It is not synchronized itself, and is called from within
   * the synchronized read.
   */
  public final int read()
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
    }
    catch (Exception e) {}
  }

  /**
   * Both worker threads and the base thread run here; the branch is chosen by comparing the
   * current thread with decoderThread and controlThread, so those fields are set before each
   * thread starts.
   */
  public final void run()
  {
    Thread thread = Thread.currentThread();
    if (decoderThread == thread)
    {
      // 240 samples encode to at most 240 bytes, so 480 is more than enough.
      byte[] pcm = new byte[480];
      decoderRunning = true;
      while (decoderRunning)
      {
        try
        {
          while (decoderState == 0 && decoderRunning)
          {
            // End of input on the last pass: the decoder stops reading and reports completion
            // below.
            if (inputPosition == streamSize && passesRemaining == 1)
            {
              decoderState = 2;
              continue;
            }
            // End of input with passes left, or with looping forever: the input goes back to
            // position 0 and decoding restarts from a clean decoder state.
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
            // A frame that decodes to no bytes, or a write that fails, is treated as an error: the
            // catch below stops the line, fires the error event and sets state -11.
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
          // Stop or end requested: the input and ring buffer are reset so the next beginPlayback
          // plays from the start, and the -17 state is reported only if it is not already current.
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
    // The control thread opens a line when controlState is 0, then waits for playback to start.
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
            // With startTimeout 2000 there are 20 ticks; the pre-decrement allows at most 19
            // sleeps of 100 ms, so ticks reaches 0 only when the time ran out rather than state or
            // read calls ending the wait.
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

  /**
   * Settles the loop parameters. A stream that cannot rewind plays once, a negative count means
   * endless (0), totalBytes becomes bytesPerPass * loops or -1, and the frame buffer is allocated.
   * It returns -3, the value every caller treats as success.
   */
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

  /**
   * Prepares a new stream for decoding. It is only allowed from states -11 or -17 with the decoder
   * idle (otherwise -4), and needs a stream holding at least one frame (otherwise -6). It then
   * resets the decoder and ring buffer, sets decoderState 0 so the decoder thread starts at once,
   * and reports state -12.
   */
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
      // Partial frames at the end are dropped; for example, length 1000 with 24-byte frames gives
      // 41 frames, so streamSize 984 and bytesPerPass 41 * 240 = 9840.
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

  /**
   * Moves playback to the frame containing position, at frameDuration (30) units per frame. It
   * requires a rewindable stream with mark support and a target within the available data, stops
   * playback and waits for the decoder to go idle before moving the input. It returns the position
   * given, or -8 (target past the data) or -4 on failure.
   */
  public final int seek(int position)
  {
    if (state[0] != -11 && position >= 0 && rewindable && input.markSupported())
    {
      int frame = position / frameDuration;
      int target = frame * frameSize;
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
      // Played bytes are set to the output of the skipped frames, so pass and end checks in read
      // stay consistent with the new input position.
      playedBytes = frame * samplesPerFrame;
      super.setLinePosition(audioLine, false, playedBytes);
      return position;
    }
    return -4;
  }

  public final int getStateCode()
  {
    return state[0];
  }

  /**
   * Pauses only a running or prebuffering stream (-13 or -14) and reports -15; states -15, -12 and
   * -17 are accepted without change, and any other state returns -4.
   */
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

  /**
   * Stops the line and sets decoderState 1, so the decoder thread rewinds and clears the buffers.
   * notifyWaiters wakes a write blocked on a full ring so that it sees the change.
   */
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

  /**
   * Shuts down: both worker loops are told to end, and waiters are woken so a blocked write can
   * return. The state goes back to -11.
   */
  public final synchronized void releaseResources()
  {
    if (lineActive)
    {
      lineActive = false;
      super.closeLine(audioLine);
    }
    else
    {
      // a line the end of the stream left open is stopped too; halting it would wait for its
      // thread, which waits for this lock.
      super.stopLine(audioLine);
    }
    decoderRunning = false;
    controlRunning = false;
    notifyWaiters();
    decoderThread = null;
    state[0] = -11;
    System.gc();
  }

  /**
   * Starts or resumes output from any state except -11, and from -17 only if the stream can
   * rewind; a stream already in -13 or -14 is left as it is. It prebuffers when fewer than
   * prebufferSize bytes are ready, resumes decoding and opens a new line.
   */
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
        lineActive = true;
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

  /**
   * Sets up this object as its own decoder for the given rate index and starts the two worker
   * threads, both idle (state 3) until a stream is started. Exceptions while starting them are
   * ignored.
   */
  private final void initCodec(int rate)
  {
    decoder = this;
    decoder.initDecoder();
    decoder.selectRateIndex(rate);
    samplesPerFrame = decoder.getFrameLength();
    frameDuration = decoder.getFrameDuration();
    frameSize = decoder.getFrameSize();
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

  /**
   * Only acts with extended controls; it flips blinkOn and sends the 128 bit to setSensitive.
   */
  public final void toggleBlink()
  {
    if (extendedControls)
    {
      blinkOn = !blinkOn;
      setSensitive(this, 128, blinkOn ? 128 : 0);
    }
  }

  /**
   * Converts a position in compressed bytes into seek's units of 30 per frame; for example, 240
   * bytes with rateMode 0 gives 240 * 30 / 24 = 300, which is frame 10.
   */
  public final void seekByTime(int position)
  {
    seek(position * 30 / (rateMode == 0 ? 24 : 45));
  }

  /**
   * Pauses playback; if pausing is refused, playback is stopped and the data buffer closed, and -1
   * is returned.
   */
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

  /**
   * Handles a play command: 0 stops, 1 starts, and 2 toggles between starting and stopping
   * depending on whether the state is -13. It returns 0 on success and -1 if the player is
   * disabled or the command failed, closing the data buffer on failure.
   */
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
        // A start from stopped or uninitialised states, while the data is still arriving
        // (streaming, or not yet complete), is recorded as playRequested unless skipping, so
        // startDecoding starts playback once enough data is in.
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
          // In streaming mode, the toggle only reports playing; playback itself starts through
          // startDecoding.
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

  /**
   * Turns an event or state code into the flags for setSensitive, with side effects. Pass and end
   * mark passFinished, errors close the data buffer, and -17 closes it in streaming mode. Events
   * mapped to -1 update no flags.
   */
  private final void fireEvent(int[] event)
  {
    int flags = 0;
    switch (event[0])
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

  /**
   * Starts decoding the buffered data. The first call picks the codec rate from rateMode (0 gives
   * index 0, 1 gives index 3), then the GUI flags are set, the stream is started looped or plain,
   * and playback begins unless autoStart is off and no play was requested.
   */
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

  /**
   * Handles one chunk from the stream. Type 0 is audio data buffered into dataBuffer, type 1 a
   * header with the rate mode, type 2 a list of option records; other types are ignored. It
   * returns the bytes consumed, 0 when nothing is taken (including once all data is complete), or
   * -1 on failure or when disabled.
   */
  public final int consumeFrame(byte channel, int timestamp, byte chunkType, short flags, int length, int numHeaderBytes,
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
        // The buffer is created with the first data chunk: with a capacity given, fully buffered
        // mode sizes it to the whole stream; without one, this chunk's length becomes the stream
        // length, and streaming uses 8192 bytes.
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
        // Discards bytes that were already buffered before a failed fill; a chunk wholly inside
        // the skip is consumed and returns early.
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
            // The rest of the start threshold is filled as its own call, followed by the rest of
            // the chunk; smaller chunks only count the threshold down.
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
          // In fully buffered mode, the count already held becomes the number of bytes to skip
          // when the data arrives again.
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
          // Default thresholds of 1680 and 3150 bytes are both 70 frames; totalLength is converted
          // at 24 or 45 bytes per 30 units.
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
          // Each record is a 2-byte id and 2 ignored bytes, then an id-specific payload; unknown
          // ids read no payload. Parsing stops once fewer than 4 unread bytes remain, and the
          // whole chunk length is returned.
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

  /**
   * Marks the end of input on the buffer; in fully buffered mode it also sets dataComplete, and it
   * returns whether that mode is on.
   */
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

  /**
   * Stores the stream parameters for consumeFrame, resumes the buffer after a skip or restarts it
   * otherwise, starts the base thread unless skipping, and turns on extended controls when
   * controlType is 12.
   */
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

  /**
   * Periodic update while playing. A finished pass fires trigger 30, stops the line when only one
   * loop was asked for, and records the first pass's length as loopDuration; the position within
   * the pass and the buffer level are then reported.
   */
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
    // Position is scaled by 24/30 or 45/30 by rateMode, the same ratio consumeFrame uses between
    // totalLength and streamLength.
    reportPosition((int) (position * (rateMode == 0 ? 24 : 45) / 30L), (int) (position / 1000L));
    if (fullyBuffered && dataBuffer != null)
    {
      reportBufferLevel(dataBuffer.getBufferedCount());
    }
    updatePosition();
    super.sleep(100L);
  }

  /**
   * Periodic check while waiting to start: once dataBuffer holds startThreshold bytes, decoding
   * starts over a stream on that buffer and the thread state is set to 1.
   */
  public final void runRun()
  {
    try
    {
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

  /**
   * Reports the line position through trigger 101 when extended controls are on, modulo the loop
   * length, and only when it changed since the last report.
   */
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

  /**
   * Creates the stream that lines are opened on and sets state -11 before the base player's audio
   * and master setup.
   */
  public final int init(hm35master master)
  {
    playerStream = new hm35inputstream(this);
    state[0] = -11;
    super.initAudio();
    super.init(master);
    return 1;
  }
}
