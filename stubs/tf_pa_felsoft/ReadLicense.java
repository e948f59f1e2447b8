/*
 * Stand-in for the licence reader shipped with the electronic-invoicing SDK. Here a licence is the
 * Base64 of a JSON object with the licence's fields; anything else throws. It reads the fields
 * and grants nothing.
 */
package tf_pa_felsoft;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class ReadLicense {
    /** The licence's fields. */
    public static class License {
        public String tokenUsuario;
        public String tokenPassword;
        public String keyPrivateSoft;
        public String rucCliente;
        public String ambiente;
        public String sucursal;
        public String puntoFacturacion;
        public String fechaCaducidad;
    }

    public License GetReadLicenseAndroid(String license) {
        String json = new String(Base64.decode(license, Base64.DEFAULT), StandardCharsets.UTF_8);
        return new Gson().fromJson(JsonParser.parseString(json).getAsJsonObject(), License.class);
    }
}
