/* Sends a JSON message to the console (setting console.url) and answers its reply. */
package engine.operation

import cache.Configuration

trait ConsoleInteraction {
    String sendMessageToConsole(String json, String message) {
        HttpURLConnection c = (HttpURLConnection) new URL("${Configuration.get('console.url')}/${message}").openConnection()
        c.requestMethod = 'POST'
        c.doOutput = true
        c.setRequestProperty('Content-Type', 'application/json; charset=UTF-8')
        c.outputStream.withCloseable { it.write(json.getBytes('UTF-8')) }
        if (c.responseCode != 200) throw new IOException("Consola respondio ${c.responseCode}")
        c.inputStream.getText('UTF-8')
    }
}
