package co.weldevia.service.model.probe;

@SuppressWarnings("unused")
public class UserAuthResponse {

    /**
     * The response to authenticate against the user.
     */
    public Answer answer;


    /**
     * @return the token of the answer.
     */
    public String getChallengeResponse() {
        // Requires answer to be present; a null answer throws here.
        return answer.token;
    }

    public static class Answer {

        /**
         * The lock ID that can be registered.
         */
        public int     lock;
        /**
         * Combination code, must be 4 digits, required only if the lock has synchronized code option enabled.
         */
        public String  combination;
        /**
         * If True then lock is now ready to be registered.
         */
        public boolean registrable;
        /**
         * Must be used as challenge response on connection to lock.
         */
        public String  token;

        /**
         * Turns each character into one byte by its decimal value, e.g. "1243" gives {1, 2, 4, 3}.
         * Null or empty input yields null, any other length throws, and a non-digit character
         * throws NumberFormatException.
         */
        public static byte[] getCombinationBytes(String combination) {
            byte[] res = null;
            if (!(combination == null || combination.isEmpty())) {
                if (combination.length() != 4) {
                    throw new IllegalArgumentException("Combination Code length should be 4, combination: " + combination);
                }
                res = new byte[4];
                char[] charArray = combination.toCharArray();

                for (int i = 0; i < charArray.length; i++) {
                    res[i] = Byte.valueOf(String.valueOf(charArray[i]));
                }
            }
            return res;
        }
    }
}
