/*
 * Serializable holder for an animation update record that Jackson fills from JSON and that callers
 * read through getters; toString prints all three values for logging.
 */
package nl.daldevio.android.kitchen.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AnimationUpdate implements Serializable
{
    private String production;

    /**
     * Jackson maps this field to the snake_case JSON key, while production keeps its own name as
     * the key.
     */
    @JsonProperty("beta_version")
    private String betaVersion;

    /**
     * Uses the same snake_case mapping as betaVersion.
     */
    @JsonProperty("beta_file")
    private String betaFile;

    public String getProduction() {
        return production;
    }

    public void setProduction(String production) {
        this.production = production;
    }

    public String getBetaVersion() {
        return betaVersion;
    }

    public void setBetaVersion(String betaVersion) {
        this.betaVersion = betaVersion;
    }

    public String getBetaFile() {
        return betaFile;
    }

    public void setBetaFile(String betaFile) {
        this.betaFile = betaFile;
    }

    @Override
    public String toString() {
        return "AnimationUpdate{" +
                "production='" + production + '\'' +
                ", betaVersion='" + betaVersion + '\'' +
                ", betaFile='" + betaFile + '\'' +
                '}';
    }
}
