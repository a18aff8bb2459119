/*
 * Rebuilds an incoming SMS from its PDUs and, if the text contains either of two fixed marker
 * phrases, takes the first standalone 4 to 6 digit number and passes it to the bound listener. The
 * listener lives in one static slot shared by every receiver instance, so each bindListener call
 * replaces the previous one, and codes found while it is null are dropped.
 */
package com.example.sayadankish.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

    // Listener interface to pass the OTP back to the caller
    public interface OtpReceivedListener {
        void onOtpReceived(String otpCode);
    }

    private static OtpReceivedListener listener;

    public static void bindListener(OtpReceivedListener newListener) {
        listener = newListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A long SMS can arrive as several PDUs; their bodies are joined in order so a
                // marker or code split across parts is still found.
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus != null) {
                    // The declared format is passed to createFromPdu so each PDU is decoded with
                    // the encoding the broadcast says it uses.
                    String format = bundle.getString("format");
                    StringBuilder messageBuilder = new StringBuilder();

                    for (Object pdu : pdus) {
                        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu, format);
                        // Parts that fail to parse or have no body are skipped instead of ending
                        // the whole message.
                        if (smsMessage != null && smsMessage.getMessageBody() != null) {
                            messageBuilder.append(smsMessage.getMessageBody());
                        }
                    }

                    String fullMessage = messageBuilder.toString();

                    // Extract 4 to 6 digit numeric OTP code using regex
                    if (fullMessage.contains("شرکت نمونه") || fullMessage.contains("کد تایید")) {
                        // The word boundaries stop a match inside a longer number: "code 4821."
                        // yields "4821", but "12345678" yields nothing. Only ASCII digits 0 to 9
                        // match, since no Unicode flag is set.
                        Pattern pattern = Pattern.compile("\\b\\d{4,6}\\b");
                        Matcher matcher = pattern.matcher(fullMessage);

                        // Only the first match is delivered, even if the text holds several
                        // candidate codes.
                        if (matcher.find()) {
                            String extractedOtp = matcher.group(0);
                            if (listener != null) {
                                listener.onOtpReceived(extractedOtp);
                            }
                        }
                    }
                }
            }
        }
    }
}
