import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener
{
    private static String version = "v1.0.1";
    private static boolean subscriptionRequired = false;
    private static short[][] shortTables;
    private static short[] indexSetA = {0, 5, 6, 7};
    private static short[] indexSetB = {8, 9};
    private static short[] indexSetC = {0, 1, 2};
    private static String[] characterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog",
            "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};
    private static byte[] primaryCounts = {5, 8, 7};
    private static byte[] secondaryCounts = {5, 8, 7};
    private static byte[] toggleDefaults = {0, 1, 1};
    private static short[] damageScale;
    private SSF2 midlet;
    private int auxCounter;
    private int auxTotal;
    private boolean needsRedraw;
    private byte fontId;
    private byte charWidth;
    private byte lineHeight;
    private int screenWidth;
    private int centerX;
    private int screenHeight;
    private int centerY;
    private long currentTime;
    private char[] textBuffer = new char[72];
    private Layer[] layers;
    private long stateStartTime;
    private int selectedIndex;
    private Fighter player1 = new Fighter(this);
    private Fighter player2 = new Fighter(this);
    private int viewportLeft;
    private int viewportTop;
    private int flags;
    private int menuPage;
    private int clipWidth;
    private int clipHeight;
    private int stageWidth;
    private int stageHeight;
    // Horizontal scale of the stage, 16.16 fixed point.
    private int scaleNum;
    private int boxOffset;
    private int contentHeight;
    private char[][] hiScoreNames = new char[5][4];
    private byte orientation;
    private boolean layoutChanged;
    private int idleFrames = 0;
    private String[] gameText;
    private String[][] menuItems;
    private byte languageIndex = 0;
    private boolean firstRun = true;
    private long frameTime;
    private String subscriberId;
    private String appId;
    private long confirmedAt;
    private long confirmValidity;
    private long expiryPeriod;
    private boolean expired;
    private boolean confirmed;
    private HttpConnection connection;
    private InputStream responseStream;
    private byte[] buffer;
    private int responseLength;
    private byte[] tagBytes;
    private byte[] valueBytes;
    private int parseOffset;
    private String serverUrl;
    private int progress;
    private int requestStatus;

    private void updateState()
    {
        boolean confirm = (this.isKeyHeld(13) || this.isKeyHeld(18) || this.isKeyHeld(2) || this.isKeyHeld(4));
        if (stateStartTime == 0L)
        {
            stateStartTime = frameTime;
        }

        switch (flags)
        {
            case 31:
            {
                if (!this.isKeyHeld(13) && !this.isKeyHeld(6) && frameTime - stateStartTime <= 5000L)
                {
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                    this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    if (frameTime - stateStartTime > 2350L)
                    {
                        if (frameTime - stateStartTime < 2400L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                            return;
                        }
                        if (frameTime - stateStartTime < 2450L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                            return;
                        }
                        if (frameTime - stateStartTime < 2500L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                            return;
                        }
                        if (frameTime - stateStartTime < 2550L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 20, 0);
                            return;
                        }
                        if (frameTime - stateStartTime < 2600L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                            return;
                        }
                        if (frameTime - stateStartTime < 2650L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                            return;
                        }
                        if (frameTime - stateStartTime < 2700L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                            return;
                        }
                    }
                    return;
                }
                if (!subscriptionRequired)
                {
                    changeState((byte) 1, 25);
                    return;
                }
                changeState((byte) 4, 47);
                return;
            }
            case 32:
            {
                if (!confirm && !this.isKeyHeld(19))
                {
                    setPendingSlots((byte) -1, (byte) -1);
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                    this.drawTrimmed(gameText[83], centerX, clipHeight / 4 - lineHeight / 2, (short) fontId, 32);
                    this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    this.drawTrimmed(gameText[84], centerX, clipHeight * 3 / 4, (short) fontId, 32);
                    this.drawTrimmed(gameText[85], centerX, clipHeight * 3 / 4 + lineHeight + 1, (short) fontId, 32);
                    return;
                }
                changeState((byte) 1, 25);
                return;
            }
            case 38:
            {
                if (menuPage != 5)
                {
                    if (confirm)
                    {
                        if (selectedIndex == 3)
                        {
                            this.resetFlags();
                            this.saveGame();
                            changeState((byte) 1, 25);
                            return;
                        }
                        selectedIndex = min(selectedIndex + 1, 3);
                        if (hiScoreNames[menuPage][selectedIndex] == ' ')
                        {
                            hiScoreNames[menuPage][selectedIndex] = 'A';
                        }
                    }
                    if (selectedIndex < 3)
                    {
                        if (this.isKeyHeld(9))
                        {
                            if (hiScoreNames[menuPage][selectedIndex] < 'Z' && hiScoreNames[menuPage][selectedIndex] >= 'A')
                            {
                                hiScoreNames[menuPage][selectedIndex]++;
                            }
                            else
                            {
                                hiScoreNames[menuPage][selectedIndex] = 'A';
                            }
                        }
                        if (this.isKeyHeld(3))
                        {
                            if (hiScoreNames[menuPage][selectedIndex] > 'A' && hiScoreNames[menuPage][selectedIndex] <= 'Z')
                            {
                                hiScoreNames[menuPage][selectedIndex]--;
                            }
                            else
                            {
                                hiScoreNames[menuPage][selectedIndex] = 'Z';
                            }
                        }
                    }
                    if (this.isKeyHeld(7))
                    {
                        selectedIndex = min(selectedIndex + 1, 3);
                        if (hiScoreNames[menuPage][selectedIndex] == ' ')
                        {
                            hiScoreNames[menuPage][selectedIndex] = 'A';
                        }
                    }
                    if (this.isKeyHeld(5))
                    {
                        selectedIndex = max(selectedIndex - 1, 0);
                    }
                    if (this.isKeyHeld(19))
                    {
                        if (selectedIndex == 1 || selectedIndex == 2)
                        {
                            hiScoreNames[menuPage][selectedIndex] = ' ';
                        }
                        selectedIndex = max(selectedIndex - 1, 0);
                    }
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                    switch (menuPage)
                    {
                        case 0:
                            copyToBuffer(textBuffer, gameText[62]);
                            break;
                        case 1:
                            copyToBuffer(textBuffer, gameText[63]);
                            break;
                        case 2:
                            copyToBuffer(textBuffer, gameText[64]);
                            break;
                        case 3:
                            copyToBuffer(textBuffer, gameText[65]);
                            break;
                        case 4:
                            copyToBuffer(textBuffer, gameText[66]);
                            break;
                        default:
                            break;
                    }
                    this.drawNullTerminated(textBuffer, 10, 10, (short) fontId, 16);
                    if (selectedIndex != 0 || currentTime % 200L < 100L)
                    {
                        this.drawChar(hiScoreNames[menuPage][0], 10 + (charWidth + 1 << 2), 10, (short) fontId);
                    }
                    if (selectedIndex != 1 || currentTime % 200L < 100L)
                    {
                        this.drawChar(hiScoreNames[menuPage][1], 10 + (charWidth + 1) * 5, 10, (short) fontId);
                    }
                    if (selectedIndex != 2 || currentTime % 200L < 100L)
                    {
                        this.drawChar(hiScoreNames[menuPage][2], 10 + (charWidth + 1) * 6, 10, (short) fontId);
                    }
                    if (selectedIndex == 3 && currentTime % 200L < 100L)
                    {
                        this.drawChar(']', 10 + (charWidth + 1) * 7, 10, (short) fontId);
                    }
                }
                else
                {
                    if (confirm || this.isKeyHeld(19))
                    {
                        changeState((byte) 1, 25);
                        return;
                    }
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                }
                this.drawTrimmed(gameText[86], centerX, clipHeight / 4 - lineHeight / 2, (short) fontId, 32);
                this.drawTrimmed(gameText[83], centerX, screenHeight / 2 - lineHeight - 1, (short) fontId, 32);
                this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 1, 95, 20, 0, 0, 0);
                this.drawWrappedText(gameText[87], centerX, clipHeight * 3 / 4, 10, 0, clipWidth - 10, screenHeight, (short) fontId, 32);
                return;
            }
            case 42:
                if (confirm)
                {
                    layers[2].cells[2].choice = (byte) selectedIndex;
                    changeState((byte) 4, 31);
                    setPendingSlots((byte) -1, (byte) -1);
                    return;
                }
                if (this.isKeyHeld(9) || this.isKeyHeld(3))
                {
                    selectedIndex = (selectedIndex + 1) % 2;
                }
                this.setDrawColor(0, 0, 0, true);
                this.drawBox(0, 0, clipWidth, clipHeight);
                this.drawMenuItem(5);
                return;
            case 47:
                if (System.currentTimeMillis() - confirmedAt <= confirmValidity)
                {
                    confirmed = true;
                    changeState((byte) 1, 25);
                    return;
                }
                if (this.isKeyHeld(20) || this.isKeyHeld(19))
                {
                    this.stop(true);
                }
                boxOffset = 0;
                contentHeight = 0;
                if (confirmed)
                {
                    if (frameTime - stateStartTime > 3000L || confirm)
                    {
                        this.setDrawColor(0, 0, 0, true);
                        this.drawBox(0, 0, screenWidth, screenHeight);
                        changeState((byte) 1, 25);
                        return;
                    }
                }
                else
                {
                    for (int i = 0; i < buffer.length; i++)
                    {
                        buffer[i] = 0;
                    }
                    progress = 0;
                    this.drawStatus();
                    serverUrl = "http://subscriptions.example/servlet/CarrierCheckMRCNew?xup=" + subscriberId + "&appid=" + appId;
                    requestStatus = 0;
                    try
                    {
                        connection = (HttpConnection) Connector.open(serverUrl);
                        if (connection.getResponseCode() == 200)
                        {
                            responseStream = connection.openInputStream();
                            responseLength = (int) connection.getLength();
                            if (responseLength > 0)
                            {
                                int totalBytes = 0;
                                while (true)
                                {
                                    if (flags == 48)
                                    {
                                        requestStatus = 3;
                                        break;
                                    }
                                    int bytesRead;
                                    if ((bytesRead = responseStream.read(buffer, totalBytes, buffer.length - totalBytes)) == -1)
                                    {
                                        break;
                                    }
                                    totalBytes += bytesRead;
                                    progress = totalBytes * 100 / responseLength;
                                    this.drawStatus();
                                }
                            }
                            else
                            {
                                responseLength = 0;
                                while (true)
                                {
                                    if (flags == 48)
                                    {
                                        requestStatus = 3;
                                        break;
                                    }
                                    int bytesRead;
                                    if ((bytesRead = responseStream.read()) == -1)
                                    {
                                        break;
                                    }
                                    buffer[responseLength] = (byte) bytesRead;
                                    responseLength++;
                                }
                            }
                        }
                        else
                        {
                            requestStatus = 3;
                        }
                    }
                    catch (Exception error)
                    {
                        requestStatus = 3;
                    }
                    finally
                    {
                        try
                        {
                            if (responseStream != null)
                            {
                                responseStream.close();
                            }
                            if (connection != null)
                            {
                                connection.close();
                            }
                        }
                        catch (IOException ioError)
                        {
                        }
                    }
                    if (requestStatus == 3)
                    {
                        flags = 48;
                        requestStatus = 1;
                        if (System.currentTimeMillis() - confirmedAt > expiryPeriod)
                        {
                            expired = true;
                        }
                    }
                    else
                    {
                        progress = 100;
                        this.drawStatus();
                        this.parseResponse();
                        requestStatus = 1;
                    }
                }
                if (flags == 47)
                {
                    break;
                }
                return;
            case 48:
                if (!expired)
                {
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, screenWidth, screenHeight);
                    changeState((byte) 1, 25);
                    return;
                }
                if (confirm || this.isKeyHeld(20) || this.isKeyHeld(19))
                {
                    this.stop(true);
                }
                if (this.isKeyHeld(6))
                {
                    boxOffset = min(boxOffset + 4, max(contentHeight - (screenHeight - lineHeight * 3 - 17), 0));
                }
                else if (this.isKeyHeld(3))
                {
                    boxOffset = max(boxOffset - 4, 0);
                }
                this.drawStatus();
                return;
            case 49:
                if (confirm || this.isKeyHeld(20) || this.isKeyHeld(19))
                {
                    this.stop(true);
                }
                if (this.isKeyHeld(6))
                {
                    boxOffset = min(boxOffset + 4, max(contentHeight - (screenHeight - lineHeight * 3 - 17), 0));
                    break;
                }
                if (this.isKeyHeld(3))
                {
                    boxOffset = max(boxOffset - 4, 0);
                }
                break;
            case 99:
            {
                setPendingSlots((byte) 0, (byte) 3);
                if (firstRun)
                {
                    languageIndex = (byte) readRecordInt();
                    if (languageIndex < 0)
                    {
                        languageIndex = 0;
                    }
                    firstRun = false;
                }
                if (confirm)
                {
                    setPendingSlots((byte) 0, (byte) -1);
                    gameText = new String[88];
                    this.readStrings(gameText, "gametext", 5, 88);
                    initCharacterData();
                    writeRecordInt(languageIndex);
                    changeState((byte) 4, 42);
                }
                else if (!this.isKeyHeld(9) && !this.isKeyHeld(16))
                {
                    if (!this.isKeyHeld(3) && !this.isKeyHeld(17))
                    {
                        if (this.isKeyHeld(19))
                        {
                            this.stop(true);
                        }
                    }
                    else
                    {
                        languageIndex--;
                        if (languageIndex < 0)
                        {
                            languageIndex = 4;
                        }
                        idleFrames = 0;
                    }
                }
                else
                {
                    languageIndex++;
                    if (languageIndex >= 5)
                    {
                        languageIndex = 0;
                    }
                    idleFrames = 0;
                }
                idleFrames++;
                this.setDrawColor(0, 0, 0, true);
                this.drawBox(0, 0, clipWidth, clipHeight);
                this.drawScrollingText(menuItems[languageIndex][3], centerX, 2, screenWidth, (short) fontId, idleFrames, centerX, 0);
                int baseY = centerY - (2 + (lineHeight + 4) << 1) - lineHeight / 2 + 4;
                this.setDrawColor(64, 96, 96, true);
                this.drawBox(0, 2 + (lineHeight + 4) * languageIndex + baseY - 1, screenWidth, lineHeight + 2);
                for (int i = 0; i < 5; i++)
                {
                    this.drawTrimmed(menuItems[i][0], centerX, 2 + (lineHeight + 4) * i + baseY, (short) fontId, 32);
                }
                return;
            }
            default:
                return;
        }
        this.drawStatus();
    }

    private boolean launchUrl(String url)
    {
        try
        {
            this.midlet.platformRequest(url);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    // Copies the text into the buffer and clears the rest of it.
    private static void copyToBuffer(char[] target, String text)
    {
        System.arraycopy(text.toCharArray(), 0, target, 0, text.length());
        for (int i = text.length(); i < target.length; i++)
        {
            target[i] = '\0';
        }
    }

    protected final void sizeChanged(int width, int height)
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        if (screenWidth > screenHeight)
        {
            orientation = 1;
        }
        else
        {
            orientation = 0;
        }
        computeLayout();
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        int oldScale = scaleNum;
        stageWidth = max(screenWidth, 256);
        scaleNum = (stageWidth << 16) / 256;
        if ((flags & 0x8000) == 0)
        {
            stageHeight = max(screenHeight, 192);
        }
        else
        {
            stageHeight = 192;
        }
        viewportLeft = screenWidth - stageWidth >> 1;
        viewportTop = scaleValue((short) 2);
        if ((flags & 0x400) == 0)
        {
            player1.posX = (int) ((long) player1.posX * scaleNum / oldScale);
            player2.posX = (int) ((long) player2.posX * scaleNum / oldScale);
        }
        rescaleFighter(player1);
        rescaleFighter(player2);
        for (int i = 0; i < 26; i++)
        {
            layers[i].count = 0;
            layers[i].owner = -1;
        }
        needsRedraw = true;
        layoutChanged = true;
    }

    // Draws the subscription status screen.
    private void drawStatus()
    {
        this.setDrawColor(0, 0, 0, true);
        this.drawBox(0, 0, screenWidth, screenHeight);
        this.drawTrimmed("SUBSCRIPTION", centerX, 4, (short) fontId, 32);
        int statusY = 4 + (lineHeight + 1);
        this.drawTrimmed("STATUS", centerX, statusY, (short) fontId, 32);
        int contentTop = statusY + (lineHeight + 4);
        switch (flags)
        {
            case 47:
            {
                int barWidth = (charWidth + 1) * 13 + 10;
                int barHeight = lineHeight + 10;
                this.drawBar(centerX - barWidth / 2, centerY - barHeight / 2, barWidth, barHeight, progress);
                if (confirmed)
                {
                    this.drawTrimmed("CONFIRMED!", centerX, centerY - lineHeight / 2, (short) fontId, 32);
                }
                else
                {
                    this.drawTrimmed("CONFIRMING...", centerX, centerY - lineHeight / 2, (short) fontId, 32);
                }
                flushGraphics();
                return;
            }
            case 48:
            {
                int visibleHeight = screenHeight - (lineHeight + 8) - contentTop;
                if (contentHeight > visibleHeight)
                {
                    this.drawBar(screenWidth - 6, contentTop, 1, visibleHeight, 0);
                    this.drawSprite(4, screenWidth - 6 - 5, contentTop + boxOffset * (visibleHeight - 12) / (contentHeight - visibleHeight), 11, 12, 0, 20, 0);
                }
                int buttonY = screenHeight - lineHeight - 4;
                this.drawChar('{', centerX - (charWidth + 1 << 2) - 2, buttonY, (short) fontId);
                this.drawTrimmed("DONE", centerX - (charWidth + 1) * 3, buttonY, (short) fontId, 16);
                return;
            }
            case 49:
            {
                int visibleHeight = screenHeight - (lineHeight + 8) - contentTop;
                if (contentHeight > visibleHeight)
                {
                    this.drawBar(screenWidth - 6, contentTop, 1, visibleHeight, 0);
                    this.drawSprite(4, screenWidth - 6 - 5, contentTop + boxOffset * (visibleHeight - 12) / (contentHeight - visibleHeight), 11, 12, 0, 20, 0);
                }
                int buttonY = screenHeight - lineHeight - 4;
                this.drawChar('{', centerX - (charWidth + 1 << 2) - 2, buttonY, (short) fontId);
                this.drawTrimmed("DONE", centerX - (charWidth + 1) * 3, buttonY, (short) fontId, 16);
                break;
            }
            default:
                break;
        }
    }

    // Scans the response for a <Status> tag and updates the subscription state from its value.
    private void parseResponse()
    {
        parseOffset = 0;
        while (true)
        {
            tagBytes = new byte[0];
            int tagStart;
            int tagEnd;
            int nextTagStart;
            int nextTagEnd;
            if ((tagStart = this.indexOfByte(parseOffset, (byte) 60)) != -1 && (tagEnd = this.indexOfByte(tagStart + 1, (byte) 62)) != -1
                    && (nextTagStart = this.indexOfByte(tagEnd + 1, (byte) 60)) != -1 && (nextTagEnd = this.indexOfByte(nextTagStart + 1, (byte) 62)) != -1)
            {
                tagBytes = new byte[tagEnd - tagStart + 1];
                for (int i = tagStart; i <= tagEnd; i++)
                {
                    tagBytes[i - tagStart] = buffer[i];
                }
                valueBytes = new byte[nextTagStart - tagEnd - 1];
                for (int i = tagEnd + 1; i < nextTagStart; i++)
                {
                    valueBytes[i - tagEnd - 1] = buffer[i];
                }
                parseOffset = nextTagEnd + 1;
            }
            if (tagBytes.length == 0)
            {
                break;
            }
            if (bytesEqual(tagBytes, "<Status>"))
            {
                if (bytesEqual(valueBytes, "Active"))
                {
                    confirmedAt = System.currentTimeMillis();
                    this.saveGame();
                    confirmed = true;
                    stateStartTime = frameTime;
                    return;
                }
                if (bytesEqual(valueBytes, "Dead"))
                {
                    flags = 49;
                    expired = true;
                    return;
                }
            }
        }
        flags = 48;
        if (System.currentTimeMillis() - confirmedAt > expiryPeriod)
        {
            expired = true;
        }
    }

    // Returns the index of the next matching byte, or -1 when a zero byte comes first.
    private int indexOfByte(int index, byte value)
    {
        for (; buffer[index] != 0 && buffer[index] != value; index++)
        {
        }
        if (buffer[index] == 0)
        {
            return -1;
        }
        return index;
    }

    private static boolean bytesEqual(byte[] data, String text)
    {
        byte[] bytes = text.getBytes();
        if (data.length != bytes.length)
        {
            return false;
        }
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] != bytes[i])
            {
                return false;
            }
        }
        return true;
    }

}
