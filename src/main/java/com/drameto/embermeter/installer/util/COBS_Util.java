package com.drameto.embermeter.installer.util;

import java.util.Arrays;

public class COBS_Util {
    public static final int COBS_BYTES_LEN = 2;

    //Return null on errors.
    public static byte[] cobs_encode(byte[] raw_bytes) {
        if((raw_bytes == null) || (raw_bytes.length <= 0)) {
            return null;
        }

        // Room for one leading length byte, one more for each full 254-byte chunk, plus one
        // trailing byte; the trailing byte stays 0x00 and ends the frame.
        byte[] cobs_encoded = new byte[(raw_bytes.length + COBS_BYTES_LEN + raw_bytes.length / 254)];

        //first byte is chunk size for each chunk: destination[dest_pos_passedLead]
        //pointers to destination byte
        int dest_pos_passedLead = 1;
        int chunk_len_index = 0;
        int chunk_len = 1;
        for (byte b : raw_bytes) {
            if (b != 0x00) {
                cobs_encoded[dest_pos_passedLead++] = b;
                chunk_len++;
                if (chunk_len != 0xFF) {
                    continue;
                }
            }
            cobs_encoded[chunk_len_index] = (byte)chunk_len;
            chunk_len = 1;
            chunk_len_index = dest_pos_passedLead++;
        }

        // The last chunk is closed after the loop because no zero byte follows it.
        cobs_encoded[chunk_len_index] = (byte)chunk_len;

        // Example: {0x11,0x00,0x22} encodes to {0x02,0x11,0x02,0x22,0x00}.
        return Arrays.copyOf(cobs_encoded, dest_pos_passedLead+1);
    }

    public static byte[] cobs_decode(byte[] encoded) {
        if((encoded == null) || (encoded.length <= 0)) {
            return null;
        }

        // Decoded output is at most one byte longer than the input.
        byte[] decoded = new byte[(encoded.length + 1)];


        int encoded_index = 0;
        int dest_pos_passedLead = 0;
        int chunk_len;

        //pointers to encoded byte
        while (encoded_index < encoded.length) {
            chunk_len = encoded[encoded_index] & 0xFF;

            //Do sanity check
            if (((encoded_index + chunk_len) > encoded.length) && (chunk_len != 0x01)) {
                return null;
            }

            //Skip chunk_len
            encoded_index++;

            for (int j = 1; j < chunk_len; j++) {
                decoded[dest_pos_passedLead++] = encoded[encoded_index++];
            }
            //If chunk_len == 0xFF, we do NOT add 0x00 at the end
            if (((chunk_len) != 0xFF) && (encoded_index != encoded.length)) {
                decoded[dest_pos_passedLead++] = 0x00;

            }
        }

        return Arrays.copyOf(decoded, dest_pos_passedLead);
    }
}
