/*
 * Parses an OCRA suite string such as OCRA-1:HOTP-SHA1-6:QN08-T1M into an HMAC algorithm name, an
 * output digit count and the set of data inputs, which OcraOtp reads to lay out its message.
 * parseSuite splits on colons, reads the crypto function from the second field and the inputs from
 * the third, and marks the suite valid only if every step succeeds. Any exception resets every
 * parsed field to its default and leaves validSuite false, while the suite string itself is kept.
 */
package com.quavevia.module.otp;

import java.util.Locale;

class OcraSuite {
	public static final int QUESTION_ALPHANUMERIC = 0;
	public static final int QUESTION_NUMERIC = 1;
	public static final int QUESTION_HEX = 2;

    private String suite = null;
  	private String algorithm = null;
  	private int digits = 0;
  	private boolean counterInput = false;
  	private boolean questionInput = false;
  	private int questionType = QUESTION_NUMERIC;
  	private int maxQuestionLength = 0;
  	private boolean timestampInput = false;
  	private long time = 0;
  	private int passwordInputSize = 0;
  	private int sessionInputSize = 0;
  	private boolean validSuite = false;

  	OcraSuite() { }

  	OcraSuite(String ocraSuite) {
  		parseSuite(ocraSuite);
    }

    String getAlgorithm() {
        return (algorithm == null) ? new String("") : algorithm;
    }

    int getDigits() {
  		return digits;
  	}

    int getMaxQuestionLength() {
        return maxQuestionLength;
    }

    int getPasswordInputSize() {
        return passwordInputSize;
    }

    int getQuestionType() {
        return questionType;
    }

    int getSessionInputSize() {
        return sessionInputSize;
    }

    String getSuite() {
        return (suite == null) ? new String("") : suite;
    }

    long getTime() {
        return time;
    }

    boolean isCounterInput() {
        return counterInput;
    }

    boolean isPasswordInput() {
        return (passwordInputSize > 0);
    }

    boolean isQuestionInput() {
        return questionInput;
    }

    boolean isSessionInput() {
  		return (sessionInputSize > 0);
    }

    boolean isTimestampInput() {
        return timestampInput;
    }

    boolean isValidSuite() {
        return validSuite;
    }

    boolean parseSuite(String ocraSuite) {
  		suite = ocraSuite;

        String cryptoFunction = "";
        String dataInput = "";

        try
        {
            // Fewer than two colons throws ArrayIndexOutOfBoundsException, which the catch turns
            // into an invalid suite.
            cryptoFunction = ocraSuite.split(":", -1)[1];
            dataInput = ocraSuite.split(":", -1)[2];
            int sIdx = 0;
            int eIdx = 0;

            // The match must start at index 2 or later, so HOTP-SHA1-6 matches at 5; SHA1 is
            // tested first but cannot match inside SHA256 or SHA512.
            if (cryptoFunction.toLowerCase(Locale.US).indexOf("sha1") > 1) {
                algorithm = "HmacSHA1";
            } else if (cryptoFunction.toLowerCase(Locale.US).indexOf("sha256") > 1) {
                algorithm = "HmacSHA256";
            } else if (cryptoFunction.toLowerCase(Locale.US).indexOf("sha512") > 1) {
                algorithm = "HmacSHA512";
            } else {
                throw new Exception("Invalid algorithm");
            }

            // Takes the text after the last hyphen, for example 6 from HOTP-SHA1-6; Integer.decode
            // reads a leading zero as octal, so 08 throws and the suite is invalid.
            digits = Integer.decode(cryptoFunction.substring(cryptoFunction.lastIndexOf("-") + 1));

            if (dataInput.toLowerCase(Locale.US).startsWith("c"))
                counterInput = true;

            // A question input is required: without -Q or a leading Q the suite is rejected. For
            // C-QN08 the Q is at 2, the type letter N is at 3 and the length 08 is at 4 to 5.
            eIdx = dataInput.toLowerCase(Locale.US).indexOf("-q");
            if (eIdx < 0 && dataInput.toLowerCase(Locale.US).startsWith("q"))
                sIdx = 0;
            else if (eIdx >= 0)
                sIdx = eIdx + 1;
            else
                throw new Exception("Invalid suite");

            if (sIdx >= 0) {
                questionInput = true;

                // A letter other than A, N or H leaves questionType unchanged.
                if (dataInput.toLowerCase(Locale.US).charAt(sIdx + 1) == 'a')
                    questionType = QUESTION_ALPHANUMERIC;
                else if (dataInput.toLowerCase(Locale.US).charAt(sIdx + 1) == 'n')
                    questionType = QUESTION_NUMERIC;
                else if (dataInput.toLowerCase(Locale.US).charAt(sIdx + 1) == 'h')
                    questionType = QUESTION_HEX;

                maxQuestionLength = Integer.parseInt(dataInput.substring(sIdx + 2, sIdx + 4));
            }

            // Sizes are byte lengths for OcraOtp's buffer; for example, PSHA1 gives 20, the SHA-1
            // digest length.
            if (dataInput.toLowerCase(Locale.US).indexOf("psha1") > 1)
                passwordInputSize = 20;
            else if (dataInput.toLowerCase(Locale.US).indexOf("psha256") > 1)
                passwordInputSize = 32;
            else if (dataInput.toLowerCase(Locale.US).indexOf("psha512") > 1)
                passwordInputSize = 64;

            if (dataInput.toLowerCase(Locale.US).indexOf("s064") > 1)
                sessionInputSize = 64;
            else if (dataInput.toLowerCase(Locale.US).indexOf("s128") > 1)
                sessionInputSize = 128;
            else if (dataInput.toLowerCase(Locale.US).indexOf("s256") > 1)
                sessionInputSize = 256;
            else if (dataInput.toLowerCase(Locale.US).indexOf("s512") > 1)
                sessionInputSize = 512;

            eIdx = dataInput.toLowerCase(Locale.US).indexOf("-t");
            if (eIdx < 0 && dataInput.toLowerCase(Locale.US).startsWith("t"))
                sIdx = 0;
            else if (eIdx >= 0)
                sIdx = eIdx + 1;
            else
                sIdx = -1;

            if (sIdx >= 0) {
                timestampInput = true;

                // The value runs from after T to the second-to-last character, and the unit is the
                // last character of the whole input, so T must come last; QN08-T1M yields value 1,
                // unit M and 60 seconds.
                String strTimeValue = dataInput.substring(sIdx + 1, dataInput.length() - 1);
                String strTimeBase = dataInput.substring(dataInput.length() - 1);

                try {
                    time = Integer.parseInt(strTimeValue);

                    // Out-of-range or unparsable values fall back to 60 seconds, while an unknown
                    // unit letter keeps the bare number.
                    if (strTimeBase.toLowerCase(Locale.US).equals("s")) {
                        if (time < 1 || time > 59)
                            time = 60;
                    } else if (strTimeBase.toLowerCase(Locale.US).equals("m")) {
                        if (time < 1 || time > 59)
                            time = 60;
                        else
                            time = time * 60;
                    } else if (strTimeBase.toLowerCase(Locale.US).equals("h")) {
                        if (time < 1 || time > 48)
                            time = 60;
                        else
                            time = time * 60 * 60;
                    }
                } catch(NumberFormatException e) { time = 60; }
            }
            // Fields are set only when their token appears and cleared only in the catch, so a
            // successful parse relies on a fresh instance.
            validSuite = true;
        }
        catch (Exception e) {
            algorithm = "";
            digits = 0;
            counterInput = false;
            questionInput = false;
            questionType = QUESTION_NUMERIC;
            maxQuestionLength = 0;
            timestampInput = false;
            time = 0;
            passwordInputSize = 0;
            sessionInputSize = 0;
            validSuite = false;
        }

  		return validSuite;
  	}
}
