package unnamed;

/**
 * One dog of the log-in reply: DogForm.parsePetList builds it from the 22 fields of the dog, in
 * the reply's order, and GameCanvas lists the names and copies the chosen dog into ScoreStore.
 */
public final class DogRecord {
    public int id;
    public String name;
    public int sex;
    public int strength, constitution, dexterity, intelligence;
    public int maxStrength, maxConstitution, maxDexterity, maxIntelligence;
    public int skill0, skill1, skill2, skill3, skill4;
    public int exp0, exp1, exp2, exp3, exp4;

    // The last field, the dog's type, is not kept.
    public DogRecord(String id, String name, String sex, String strength, String constitution,
            String dexterity, String intelligence, String maxStrength, String maxConstitution,
            String maxDexterity, String maxIntelligence, String skill0, String skill1,
            String skill2, String skill3, String skill4, String exp0, String exp1, String exp2,
            String exp3, String exp4, String type) {
        this.id = Integer.parseInt(id);
        this.name = name;
        this.sex = Integer.parseInt(sex);
        this.strength = Integer.parseInt(strength);
        this.constitution = Integer.parseInt(constitution);
        this.dexterity = Integer.parseInt(dexterity);
        this.intelligence = Integer.parseInt(intelligence);
        this.maxStrength = Integer.parseInt(maxStrength);
        this.maxConstitution = Integer.parseInt(maxConstitution);
        this.maxDexterity = Integer.parseInt(maxDexterity);
        this.maxIntelligence = Integer.parseInt(maxIntelligence);
        this.skill0 = Integer.parseInt(skill0);
        this.skill1 = Integer.parseInt(skill1);
        this.skill2 = Integer.parseInt(skill2);
        this.skill3 = Integer.parseInt(skill3);
        this.skill4 = Integer.parseInt(skill4);
        this.exp0 = Integer.parseInt(exp0);
        this.exp1 = Integer.parseInt(exp1);
        this.exp2 = Integer.parseInt(exp2);
        this.exp3 = Integer.parseInt(exp3);
        this.exp4 = Integer.parseInt(exp4);
    }
}
