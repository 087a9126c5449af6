package fr.welmevio.xmllink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Une requête XML et sa réponse, avec le module à l'adresse donnée (voir CtesXMLWF), sur le fil qui
 * exécute run(). Le Handler reçoit CtesXMLWF.TCP_REPONSE avec la réponse en data "answer", ou un
 * message d'échec (TCP_ECHEC_CONNEXION, TCP_HORS_TEMPS, TCP_ECHEC_ECHANGE).
 */
public class TcpManager implements Runnable {
    private final Handler mReplyTo;
    private final String mIp;
    private String mCommande;
    private int mTimeout;

    public TcpManager(Handler replyTo, String ip) {
        mReplyTo = replyTo;
        mIp = ip;
    }

    /** La requête, et le temps accordé à la connexion puis à la réponse (ms). */
    public void setCommand(String xml, int timeout) {
        mCommande = xml;
        mTimeout = timeout;
    }

    @Override
    public void run() {
        Message msg;
        try {
            String reponse = echange(XML_BaseLink.donneAdresse(mIp), mCommande, mTimeout);
            if (reponse == null) {
                msg = mReplyTo.obtainMessage(CtesXMLWF.TCP_ECHEC_ECHANGE);
            } else {
                msg = mReplyTo.obtainMessage(CtesXMLWF.TCP_REPONSE);
                Bundle data = new Bundle();
                data.putString(CtesXMLWF.TCP_ANSWER, reponse);
                msg.setData(data);
            }
        } catch (ConnexionImpossible e) {
            msg = mReplyTo.obtainMessage(CtesXMLWF.TCP_ECHEC_CONNEXION);
        } catch (SocketTimeoutException e) {
            msg = mReplyTo.obtainMessage(CtesXMLWF.TCP_HORS_TEMPS);
        } catch (IOException e) {
            msg = mReplyTo.obtainMessage(CtesXMLWF.TCP_ECHEC_ECHANGE);
        }
        mReplyTo.sendMessage(msg);
    }

    /** La ligne de réponse du module, null s'il ferme sans répondre. */
    static String echange(InetSocketAddress adresse, String requete, int timeout) throws IOException {
        Socket socket = new Socket();
        try {
            try {
                socket.connect(adresse, timeout);
            } catch (IOException e) {
                throw new ConnexionImpossible();
            }
            socket.setSoTimeout(timeout);
            OutputStream os = socket.getOutputStream();
            os.write((requete + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } finally {
            socket.close();
        }
    }

    static class ConnexionImpossible extends IOException {
    }
}
